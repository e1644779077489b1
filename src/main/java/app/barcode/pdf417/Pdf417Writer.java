/*
 * Encodes text as a PDF417 symbol in a BitMatrix. encode starts from a margin of 30 and
 * error-correction level 2, then overrides these and the encoder settings from hints.
 * encodeToMatrix runs the encoder and rotates the rendered byte matrix when its orientation
 * differs from the requested width and height. It re-renders at the largest integer scale that
 * fits, and buildMatrix copies the result into a bit matrix with a margin.
 */
package app.barcode.pdf417;

import java.nio.charset.Charset;
import java.util.Map;

import barcode.BarcodeFormat;
import barcode.CodeWriter;
import barcode.EncodeHint;
import barcode.WriterException;

import common.BitMatrix;

import encoder.Compaction;
import encoder.Dimensions;
import encoder.Pdf417Encoder;

public final class Pdf417Writer implements CodeWriter {

  /**
   * The output is cols + 2·margin wide and rows + 2·margin high, and every row must be as long as
   * row 0. Row i lands at y = height − margin − 1 − i, so 3 rows with margin 30 give height 63,
   * and rows 0 to 2 go to y 32, 31 and 30.
   */
  private static BitMatrix buildMatrix(byte[][] barcodeMatrix, int margin) {
    BitMatrix matrix = new BitMatrix(barcodeMatrix[0].length + margin * 2, barcodeMatrix.length + margin * 2);
    matrix.clear();

    // rows are written from the bottom up
    int myHeight = matrix.getHeight();
    int myHeight1 = myHeight - margin - 1;
    for (int i = 0, maxY = barcodeMatrix.length; i < maxY; i++) {
      byte[] barcodeMatrixY = barcodeMatrix[i];
      for (int j = 0, maxX = barcodeMatrix[0].length; j < maxX; j++) {
        if (barcodeMatrixY[j] == 1) {
          matrix.set(j + margin, myHeight1);
        }
      }
      myHeight1--;
    }
    return matrix;
  }

  private static BitMatrix encodeToMatrix(Pdf417Encoder encode, String contents, int errorCorrectionLevel, int width, int height, int margin) throws WriterException {
    encode.encode(contents, errorCorrectionLevel);
    byte[][] matrix = encode.getMatrix().render(1, 4);
    int k;
    // rotate when the requested orientation differs from the matrix orientation
    if ((k = height > width ? 1:0) != (matrix[0].length < matrix.length ? 1:0)) {
      matrix = rotate90(matrix);
      k = 1;
    }
    else{ k = 0;
    }

    // The scale is the smaller per-axis fit, measured on the possibly rotated matrix. A 100×40
    // matrix in 400×200 gives 4 and 5, so 4. A scale of 0 or 1 keeps the base rendering even when
    // it is larger than the requested size.
    int scaleX = width / matrix[0].length;
    int scaleY = height / matrix.length;
    int scale;
    if (scaleX < scaleY) {
      scale = scaleX;
    }
    else {
      scale = scaleY;
    }
    // render again at the largest scale that still fits
    if (scale > 1) {
      // The second render argument stays four times the first, as in the base render(1, 4).
      matrix = encode.getMatrix().render(scale, scale << 2);
      if(k != 0)
        matrix = rotate90(matrix);
    }
    BitMatrix result = buildMatrix(matrix, margin);
    return result;
  }

  /**
   * Rotates clockwise: element (r, c) moves to (c, rows − 1 − r), so a 2×3 input becomes 3×2 and
   * input[0][0] ends at result[0][1].
   */
  private static byte[][] rotate90(byte[][] input) {
    byte [][] result = new byte[input[0].length][input.length];
    for (int r = 0; r < input.length; r++) {
      for (int c = 0; c < input[0].length; c++) {
        result[c][input.length - r - 1] = input[r][c];
      }
    }
    return result;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHint,?> hints)
        throws WriterException {
    // Any other format is rejected before the encoder is created.
    if (format != BarcodeFormat.PDF_417) {
      throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
    }

    Pdf417Encoder encoder = new Pdf417Encoder();
    int margin = 30;
    int errorCorrectionLevel = 2;

    // Hint values are read through toString, so strings and boxed values both work. Bad text
    // throws NumberFormatException, IllegalArgumentException from Compaction.valueOf, or a charset
    // exception from Charset.forName. PDF417_DIMENSIONS must be an actual Dimensions object.
    if (hints != null) {
      if (hints.containsKey(EncodeHint.PDF417_COMPACT)) {
        encoder.setCompact(Boolean.parseBoolean(hints.get(EncodeHint.PDF417_COMPACT).toString()));
      }
      if (hints.containsKey(EncodeHint.PDF417_COMPACTION)) {
        encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHint.PDF417_COMPACTION).toString()));
      }
      if (hints.containsKey(EncodeHint.PDF417_DIMENSIONS)) {
        Dimensions dimensions = (Dimensions) hints.get(EncodeHint.PDF417_DIMENSIONS);
        encoder.setDimensions(dimensions.getMinCols(),
                dimensions.getMaxCols(),
                dimensions.getMinRows(),
                dimensions.getMaxRows());
      }
      if (hints.containsKey(EncodeHint.MARGIN)) {
        margin = Integer.parseInt(hints.get(EncodeHint.MARGIN).toString());
      }
      if (hints.containsKey(EncodeHint.ERROR_CORRECTION)) {
        errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHint.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHint.CHARACTER_SET)) {
        encoder.setCharset(Charset.forName(hints.get(EncodeHint.CHARACTER_SET).toString()));
      }
    }

    return encodeToMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
  }

}
