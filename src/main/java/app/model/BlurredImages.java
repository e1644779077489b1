package app.model;

import java.util.Vector;

/**
 * Names of the chat images the user has unlocked, so they are shown without blur.
 */
public class BlurredImages {

	public static Vector<String> unblurredImages = new Vector<String>();
}
