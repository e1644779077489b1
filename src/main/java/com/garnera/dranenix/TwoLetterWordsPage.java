/*
 * Builds the two-letter-word reference view once, in the constructor, and hands it out through
 * getRootView. The language code and the game number both come from the live game when the
 * activity is a GameBoardLiveActivity and from the stored game state otherwise, so the list and
 * the id describe the same game. The language code picks one of four hard-coded HTML word lists,
 * and any code other than IT, US or FR falls through to the UK list. All sizes go through the
 * activity's scaling helpers and all text uses the typeface held in its app storage, so the
 * activity must have these ready before construction.
 */
package com.garnera.dranenix;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;

import com.garnera.playlive.GameBoardLiveActivity;

/**
 * Displays the list of allowed two-letter words for the current game's locale.
 *
 * On construction the page is inflated from {@code R.layout.word} and then:
 * <ol>
 *   <li>The word container receives scaled padding (top padding 120).</li>
 *   <li>The new-heading bar is sized to a scaled height of 35.</li>
 *   <li>The title uses the game typeface at a scaled 16 px and shows the locale name.</li>
 *   <li>The back border is hidden.</li>
 *   <li>The body text is filled with the locale-specific two-letter word list,
 *       with the first letter of each group shown in red.</li>
 *   <li>The game-number text is shown only outside robot and tutorial games.</li>
 * </ol>
 */
public class TwoLetterWordsPage {

    /**
     * Stays null until buildView runs; the constructor runs it, so it is set for any constructed
     * page.
     */
    View rootView = null;
    /**
     * Source of everything buildView reads: the scaling helpers, string resources, fonts and app
     * storage with the current game or live game.
     */
    private MainActivity activity;
    private boolean loaded = true;

    LinearLayout container = null;

    /** Creates the page and immediately inflates/configures the view hierarchy. */
    public TwoLetterWordsPage(MainActivity activity) {
        // Must be stored before buildView, which reads it from its first step on.
        this.activity = activity;
        // All inflation and styling happen here at once, so a later change to the game or locale
        // is not shown unless a new page is built.
        buildView();
    }

    /**
     * Inflates {@code R.layout.word} and applies all style and content changes.
     *
     * The word-list content is a hard-coded string of two-letter words,
     * where the first letter of each group is rendered in red via
     * {@link Html#fromHtml(String)}.
     */
    private void buildView() {

        // Inflated with a null parent, so the root has no parent layout params of its own until a
        // caller adds it somewhere; the children found below keep their params from the layout.
        rootView = (View) View.inflate(activity, R.layout.word, null);

        // Holds the whole word section; its padding pushes the content down from the top of the
        // page.
        RelativeLayout innerContainerView = (RelativeLayout) rootView.findViewById(R.id.rlTwoLetterWordContainer);
        // All four padding values use scaleWidth, the vertical ones too, so the top gap of 120
        // scales with screen width rather than height; the bottom padding is left at 0.
        innerContainerView.setPadding(activity.scaleWidth(5), activity.scaleWidth(120), activity.scaleWidth(5), 0);

        // The heading bar whose height is set below; it is the only element here sized with
        // scaleHeight.
        RelativeLayout rlnewheading = (RelativeLayout) rootView.findViewById(R.id.rlnewheading);
        ViewGroup.LayoutParams rlnewheadingParams = rlnewheading.getLayoutParams();
        // Changes the params object in place with no setLayoutParams or requestLayout call; this
        // takes effect because the view has not yet been measured, so moving this step after the
        // view is shown may leave the old height.
        rlnewheadingParams.height = activity.scaleHeight(35);

        // Despite its name this is a TextView and holds the page title, whose text is set later in
        // the locale branch.
        TextView ivDranenix = (TextView) rootView.findViewById(R.id.ivDranenix);
        // Uses the same shared typeface as the body and game-number text, so all text on the page
        // matches.
        ivDranenix.setTypeface(activity.appStorage.getFonts().typeface);


        // COMPLEX_UNIT_PX hands the value over as raw pixels, so the platform does no further
        // density scaling on top of scaleWidthFloat.
        ivDranenix.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));

        // Looked up only to be hidden; nothing else on this page touches it.
        LinearLayout backborder = (LinearLayout) rootView.findViewById(R.id.backborder);

        // GONE also frees its layout space, unlike INVISIBLE, so the views around it close the
        // gap.
        backborder.setVisibility(View.GONE);

        // Second body section of the layout; it only receives padding here.
        View secondOptionBodyTagView = rootView.findViewById(R.id.rlTwoLetterWordBodyTag2);
        // Horizontal padding is 16 and vertical is 5, all scaled by width like the container
        // above.
        secondOptionBodyTagView.setPadding(activity.scaleWidth(16), activity.scaleWidth(5), activity.scaleWidth(16), activity.scaleWidth(5));

        // Receives the coloured word list chosen by the locale branch below.
        TextView tvBodyMainTxt = (TextView) rootView.findViewById(R.id.tvBodyMainTxt);
        // Same raw-pixel size as the title, so heading and list use one scaled text size.
        tvBodyMainTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
        tvBodyMainTxt.setTypeface(activity.appStorage.getFonts().typeface);


        // The same activity-type test picks the game for the game number further down, so both
        // read one source; the returned code must not be null, since equalsIgnoreCase is called on
        // it next.
        String local = activity instanceof GameBoardLiveActivity ? activity.appStorage.getLiveGame().getLanguageCode()
                : activity.appStorage.getGameState().getLanguageCode();

        // Matching ignores case, so "it" or "It" also selects this list; the branches are tried in
        // the order IT, US, FR, and anything else uses the UK list.
        if (local.equalsIgnoreCase("IT")) {
            // The title is the shared prefix plus the language name in brackets; if the two
            // strings held "Two letter words in" and "Italian", it would read "Two letter words in
            // (Italian)".
            ivDranenix.setText(activity.getString(R.string.two_letter_words_in) + " (" + activity.getString(R.string.italian) + ")");
            // Each group opens with a font tag around its first letter only, so "<font
            // color=\"#FF0000\">B</font>A" shows as BA with a red B, and every later word in the
            // group is plain; words carry a space on both sides.
            tvBodyMainTxt.setText(
                    Html.fromHtml(
                            "<font color=\"#FF0000\">A</font>D " +
                                    " AH " +
                                    " AI " +
                                    " AL " +
                                    " AM " +
                                    " AT " +

                                    " <font color=\"#FF0000\">B</font>A " +
                                    " BE " +
                                    " BI " +
                                    " BO " +
                                    " BU " +

                                    " <font color=\"#FF0000\">C</font>A " +
                                    " CD " +
                                    " CE " +
                                    " CI " +
                                    " CO " +
                                    " CU " +
                                    " CX " +

                                    " <font color=\"#FF0000\">D</font>A " +
                                    " DE " +
                                    " DI " +
                                    " DO " +
                                    " DU " +

                                    " <font color=\"#FF0000\">E</font>A " +
                                    " ED " +
                                    " EE " +
                                    " EH " +
                                    " EI " +
                                    " EL " +
                                    " EN " +
                                    " EO " +
                                    " ES " +
                                    " ET " +
                                    " EX " +

                                    " <font color=\"#FF0000\">F</font>A " +
                                    " FE " +
                                    " FI " +
                                    " FM " +
                                    " FO " +
                                    " FU " +

                                    " <font color=\"#FF0000\">G</font>E " +
                                    " GI " +
                                    " GO " +

                                    " <font color=\"#FF0000\">H</font>A " +
                                    " HE " +
                                    " HI " +
                                    " HM " +
                                    " HO " +

                                    " <font color=\"#FF0000\">I</font>D " +
                                    " IH " +
                                    " IL " +
                                    " IN " +
                                    " IO " +

                                    " <font color=\"#FF0000\">K</font>O " +

                                    " <font color=\"#FF0000\">L</font>A " +
                                    " LE " +
                                    " LI " +
                                    " LO " +
                                    " LP " +

                                    " <font color=\"#FF0000\">M</font>A " +
                                    " ME " +
                                    " MI " +
                                    " MM " +
                                    " MO " +
                                    " MU " +

                                    " <font color=\"#FF0000\">N</font>E " +
                                    " NI " +
                                    " NO " +
                                    " NU " +

                                    " <font color=\"#FF0000\">O</font>C " +
                                    " OD " +
                                    " OE " +
                                    " OH " +
                                    " OI " +
                                    " OK " +
                                    " ON " +
                                    " OR " +

                                    " <font color=\"#FF0000\">P</font>A " +
                                    " PC " +
                                    " PE " +
                                    " PH " +
                                    " PI " +
                                    " PO " +
                                    " PS " +
                                    " PU " +

                                    " <font color=\"#FF0000\">Q</font>U " +

                                    " <font color=\"#FF0000\">R</font>E " +
                                    " RH " +
                                    " RO " +

                                    " <font color=\"#FF0000\">S</font>A " +
                                    " SE " +
                                    " SI " +
                                    " SO " +
                                    " SS " +
                                    " ST " +
                                    " SU " +

                                    " <font color=\"#FF0000\">T</font>A " +
                                    " TE " +
                                    " TI " +
                                    " TO " +
                                    " TU " +
                                    " TV " +

                                    " <font color=\"#FF0000\">U</font>A " +
                                    " UE " +
                                    " UF " +
                                    " UH " +
                                    " UN " +
                                    " UP " +
                                    " UT " +

                                    " <font color=\"#FF0000\">V</font>A " +
                                    " VE " +
                                    " VI " +
                                    " VO " +
                                    " VU " +

                                    " <font color=\"#FF0000\">W</font>C " +

                                    " <font color=\"#FF0000\">X</font>I " +

                                    " <font color=\"#FF0000\">Z</font>A " +
                                    " ZI"
                    )
            );
        } else if (local.equalsIgnoreCase("US")) {
            // split(" ")[0] keeps only the text before the first space of the US string, so a
            // value such as "US English" would show as "US"; with no space the whole string is
            // used.
            ivDranenix.setText(activity.getString(R.string.two_letter_words_in) + " (" + activity.getString(R.string.US).split(" ")[0] + ")");
            // Words here take one leading space and each new group two, with no trailing space
            // after the last word; this list has no C group.
            tvBodyMainTxt.setText(
                    Html.fromHtml(
                            "<font color=\"#FF0000\">A</font>A" +
                                    " AB" +
                                    " AD" +
                                    " AE" +
                                    " AG" +
                                    " AH" +
                                    " AI" +
                                    " AL" +
                                    " AM" +
                                    " AN" +
                                    " AR" +
                                    " AS" +
                                    " AT" +
                                    " AW" +
                                    " AX" +
                                    " AY" +

                                    "  <font color=\"#FF0000\">B</font>A" +
                                    " BE" +
                                    " BI" +
                                    " BO" +
                                    " BY" +

                                    "  <font color=\"#FF0000\">D</font>A" +
                                    " DE" +
                                    " DO" +

                                    "  <font color=\"#FF0000\">E</font>D" +
                                    " EF" +
                                    " EH" +
                                    " EL" +
                                    " EM" +
                                    " EN" +
                                    " ER" +
                                    " ES" +
                                    " ET" +
                                    " EW" +
                                    " EX" +

                                    "  <font color=\"#FF0000\">F</font>A" +
                                    " FE" +

                                    "  <font color=\"#FF0000\">G</font>I" +
                                    " GO" +

                                    "  <font color=\"#FF0000\">H</font>A" +
                                    " HE" +
                                    " HI" +
                                    " HM" +
                                    " HO" +

                                    "  <font color=\"#FF0000\">I</font>D" +
                                    " IF" +
                                    " IN" +
                                    " IS" +
                                    " IT" +

                                    "  <font color=\"#FF0000\">J</font>O" +

                                    "  <font color=\"#FF0000\">K</font>A" +
                                    " KI" +

                                    "  <font color=\"#FF0000\">L</font>A" +
                                    " LI" +
                                    " LO" +

                                    "  <font color=\"#FF0000\">M</font>A" +
                                    " ME" +
                                    " MI" +
                                    " MM" +
                                    " MO" +
                                    " MU" +
                                    " MY" +

                                    "  <font color=\"#FF0000\">N</font>A" +
                                    " NE" +
                                    " NO" +
                                    " NU" +

                                    "  <font color=\"#FF0000\">O</font>D" +
                                    " OE" +
                                    " OF" +
                                    " OH" +
                                    " OI" +
                                    " OK" +
                                    " OM" +
                                    " ON" +
                                    " OP" +
                                    " OR" +
                                    " OS" +
                                    " OW" +
                                    " OX" +
                                    " OY" +

                                    "  <font color=\"#FF0000\">P</font>A" +
                                    " PE" +
                                    " PI" +
                                    " PO" +

                                    "  <font color=\"#FF0000\">Q</font>I" +

                                    "  <font color=\"#FF0000\">R</font>E" +

                                    "  <font color=\"#FF0000\">S</font>H" +
                                    " SI" +
                                    " SO" +

                                    "  <font color=\"#FF0000\">T</font>A" +
                                    " TE" +
                                    " TI" +
                                    " TO" +

                                    "  <font color=\"#FF0000\">U</font>H" +
                                    " UM" +
                                    " UN" +
                                    " UP" +
                                    " US" +
                                    " UT" +
                                    "  <font color=\"#FF0000\">W</font>E" +
                                    " WO" +

                                    "  <font color=\"#FF0000\">X</font>I" +
                                    " XU" +

                                    "  <font color=\"#FF0000\">Y</font>A" +
                                    " YE" +
                                    " YO" +

                                    "  <font color=\"#FF0000\">Z</font>A"

                    )

            );
        } else if (local.equalsIgnoreCase("FR")) {
            // The French title uses the whole language string, with no split, in the same
            // bracketed form as the Italian one.
            ivDranenix.setText(activity.getString(R.string.two_letter_words_in) + " (" + activity.getString(R.string.french) + ")");
            // Spaced like the Italian list, with a space on both sides of each word; the CE entry
            // is built from three literals but gives the same spacing, and the list ends on XI
            // with no trailing space.
            tvBodyMainTxt.setText(
                    Html.fromHtml(
                            "<font color=\"#FF0000\">A</font>A " +
                                    " AH " +
                                    " AI " +
                                    " AN " +
                                    " AS " +
                                    " AU " +
                                    " AY " +

                                    " <font color=\"#FF0000\">B</font>I " +
                                    " BU " +

                                    " <font color=\"#FF0000\">C</font>A " +
                                    " CE" +
                                    " " + "CI " +

                                    " <font color=\"#FF0000\">D</font>A " +
                                    " DE " +
                                    " DO " +
                                    " DU " +

                                    " <font color=\"#FF0000\">E</font>H " +
                                    " EN " +
                                    " ES " +
                                    " ET " +
                                    " EU " +
                                    " EX " +

                                    " <font color=\"#FF0000\">F</font>A " +
                                    " FI " +

                                    " <font color=\"#FF0000\">G</font>O " +

                                    " <font color=\"#FF0000\">H</font>A " +
                                    " HE " +
                                    " HI " +
                                    " HO " +

                                    " <font color=\"#FF0000\">I</font>F " +
                                    " IL " +
                                    " IN " +

                                    " <font color=\"#FF0000\">J</font>E " +

                                    " <font color=\"#FF0000\">K</font>A " +

                                    " <font color=\"#FF0000\">L</font>A " +
                                    " LE " +
                                    " LI " +
                                    " LU " +

                                    " <font color=\"#FF0000\">M</font>A " +
                                    " ME " +
                                    " MI " +
                                    " MU " +

                                    " <font color=\"#FF0000\">N</font>A " +
                                    " NE " +
                                    " NI " +
                                    " NO " +
                                    " NU " +

                                    " <font color=\"#FF0000\">O</font>C " +
                                    " OH " +
                                    " ON " +
                                    " OR " +
                                    " OS " +
                                    " OU " +

                                    " <font color=\"#FF0000\">P</font>I " +
                                    " PU " +

                                    " <font color=\"#FF0000\">R</font>A " +
                                    " RE " +
                                    " RI " +
                                    " RU " +

                                    " <font color=\"#FF0000\">S</font>A " +
                                    " SE " +
                                    " SI " +
                                    " SU " +

                                    " <font color=\"#FF0000\">T</font>A " +
                                    " TE " +
                                    " TU " +

                                    " <font color=\"#FF0000\">U</font>N " +
                                    " US " +
                                    " UT " +

                                    " <font color=\"#FF0000\">V</font>A " +
                                    " VE " +
                                    " VS " +
                                    " VU " +

                                    " <font color=\"#FF0000\">W</font>U " +

                                    " <font color=\"#FF0000\">X</font>I"
                    )

            );
        } else {
            // The fallback title is built like the US one, taking only the text before the first
            // space of the UK string.
            ivDranenix.setText(activity.getString(R.string.two_letter_words_in) + " (" + activity.getString(R.string.UK).split(" ")[0] + ")");
            // Here the opening font tag and the red letter sit in one literal and the closing tag
            // in the next, so "<font color=\"#FF0000\">A" + "</font>A " still gives AA with a red
            // first letter; each word ends with a space, and an extra space goes before each new
            // group.
            tvBodyMainTxt.setText(
                    Html.fromHtml(
                            "<font color=\"#FF0000\">A" +
                                    "</font>A " +
                                    "AB " +
                                    "AD " +
                                    "AE " +
                                    "AG " +
                                    "AH " +
                                    "AI " +
                                    "AL " +
                                    "AM " +
                                    "AN " +
                                    "AR " +
                                    "AS " +
                                    "AT " +
                                    "AW " +
                                    "AX " +
                                    "AY " +

                                    " " + "<font color=\"#FF0000\">B" +
                                    "</font>A " +
                                    "BE " +
                                    "BI " +
                                    "BO " +
                                    "BY " +

                                    " " + "<font color=\"#FF0000\">C" +
                                    "</font>H " +

                                    " " + "<font color=\"#FF0000\">D" +
                                    "</font>A " +
                                    "DE " +
                                    "DI " +
                                    "DO " +

                                    " " + "<font color=\"#FF0000\">E" +
                                    "</font>A " +
                                    "ED " +
                                    "EE " +
                                    "EF " +
                                    "EH " +
                                    "EL " +
                                    "EM " +
                                    "EN " +
                                    "ER " +
                                    "ES " +
                                    "ET " +
                                    "EW " +
                                    "EX " +

                                    " " + "<font color=\"#FF0000\">F" +
                                    "</font>A " + "FE " + "FY " +

                                    " " + "<font color=\"#FF0000\">G" +
                                    "</font>I " + "GO " + "GU " +

                                    " " + "<font color=\"#FF0000\">H" +
                                    "</font>A " +
                                    "HE " +
                                    "HI " +
                                    "HM " +
                                    "HO " +

                                    " " + "<font color=\"#FF0000\">I" +
                                    "</font>D " +
                                    "IF " +
                                    "IN " +
                                    "IO " +
                                    "IS " +
                                    "IT " +

                                    " " + "<font color=\"#FF0000\">J" +
                                    "</font>A " + "JO " +

                                    " " + "<font color=\"#FF0000\">K" +
                                    "</font>A " +
                                    "KI " +
                                    "KO " +
                                    "KY " +

                                    " " + "<font color=\"#FF0000\">L" +
                                    "</font>A " +
                                    "LI " +
                                    "LO " +

                                    " " + "<font color=\"#FF0000\">M" +
                                    "</font>A " +
                                    "ME " +
                                    "MI " +
                                    "MM " +
                                    "MO " +
                                    "MU " +
                                    "MY " +

                                    " " + "<font color=\"#FF0000\">N" +
                                    "</font>A " +
                                    "NE " +
                                    "NO " +
                                    "NU " +
                                    "NY " +

                                    " " + "<font color=\"#FF0000\">O" +
                                    "</font>B " +
                                    "OD " +
                                    "OE " +
                                    "OF " +
                                    "OH " +
                                    "OI " +
                                    "OK " +
                                    "OM " +
                                    "ON " +
                                    "OO " +
                                    "OP " +
                                    "OR " +
                                    "OS " +
                                    "OU " +
                                    "OW " +
                                    "OX " +
                                    "OY " +

                                    " " + "<font color=\"#FF0000\">P" +
                                    "</font>A " +
                                    "PE " +
                                    "PI " +
                                    "PO " +

                                    " " + "<font color=\"#FF0000\">Q" +
                                    "</font>I " +

                                    " " + "<font color=\"#FF0000\">R" +
                                    "</font>E " +

                                    " " + "<font color=\"#FF0000\">S" +
                                    "</font>H " +
                                    "SI " +
                                    "SO " +
                                    "ST " +

                                    " " + "<font color=\"#FF0000\">T" +
                                    "</font>A " +
                                    "TE " +
                                    "TI " +
                                    "TO " +

                                    " " + "<font color=\"#FF0000\">U" +
                                    "</font>G " +
                                    "UH " +
                                    "UM " +
                                    "UN " +
                                    "UP " +
                                    "UR " +
                                    "US " +
                                    "UT " +

                                    " " + "<font color=\"#FF0000\">W" +
                                    "</font>E " +
                                    "WO " +

                                    " " + "<font color=\"#FF0000\">X" +
                                    "</font>I " +
                                    "XU " +

                                    " " + "<font color=\"#FF0000\">Y" +
                                    "</font>A " +
                                    "YE " +
                                    "YO " +
                                    "YU " +

                                    " " + "<font color=\"#FF0000\">Z" +
                                    "</font>A " +
                                    "ZE " +
                                    "ZO"
                    )

            );
        }

        // Holds the game number, which is shown only for games that have one worth showing.
        TextView tvGameid = (TextView) rootView.findViewById(R.id.tvGameid);
        // The sync target is read again for each comparison; the two robot targets and the
        // tutorial target hide the number, and every other target shows it.
        if (activity.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN || activity.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST || activity.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
            // GONE rather than INVISIBLE, so the hidden label leaves no empty space under the
            // list.
            tvGameid.setVisibility(View.GONE);
        } else {
            // Set to VISIBLE outright so the label shows whatever visibility the layout gave it.
            tvGameid.setVisibility(View.VISIBLE);
            // Uses the same raw-pixel size of 16 as the title and body text.
            tvGameid.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
            // The same shared typeface as the rest of the page.
            tvGameid.setTypeface(activity.appStorage.getFonts().typeface);
            // Only the top padding is set, which spaces the number below the list; the other sides
            // are zeroed.
            tvGameid.setPadding(0, activity.scaleWidth(10), 0, 0);
            // The id is appended straight after the game_no string with no separator, so any gap
            // must come from the resource; the game comes from the same live or stored source as
            // the language code.
            tvGameid.setText(activity.getString(R.string.game_no) + (activity instanceof GameBoardLiveActivity
                    ? activity.appStorage.getLiveGame().gameId : activity.appStorage.getGameState().gameId));
        }

    }

    /**
     * Returns the configured root view.
     *
     * @return the inflated and styled {@link View}, tagged with
     *         {@code GameSettings.DialogType.TWO_LETTER_WORDS.name()}
     */
    public View getRootView() {
        // The tag is set on every call, not in buildView, so it overwrites any tag the caller set
        // on the root in between; repeated calls give the same result.
        rootView.setTag(GameSettings.DialogType.TWO_LETTER_WORDS.name());
        return rootView;
    }
}
