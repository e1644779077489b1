/*
 * Reads PDF417 barcodes from an image. Detector.detect returns a shared bit matrix and one array
 * of eight points per symbol found, and ScanningDecoder decodes each point set into a ReadResult
 * that carries the text, the raw bytes, the points and error-correction metadata. The min and max
 * helpers turn horizontal gaps between point pairs into the bounds the scanning decoder needs. The
 * reader keeps no state, so reset has nothing to clear.
 */
package app.barcode.pdf417;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import barcode.BarcodeFormat;
import barcode.ChecksumError;
import barcode.DecodeHint;
import barcode.FormatError;
import barcode.ImageInput;
import barcode.ImageReader;
import barcode.NotFoundError;
import barcode.ReadResult;
import barcode.ResultKey;
import barcode.ScanPoint;

import common.DecoderResult;

import decoder.ScanningDecoder;

import detector.DetectionResult;
import detector.Detector;

public final class Pdf417Reader implements ImageReader {

  private static final ReadResult[] EMPTY_RESULT = new ReadResult[0];

  /**
   * Decodes every point set the detector reports, and returns an empty array when there are none.
   * A decoder exception propagates, so one unreadable symbol ends the whole call.
   */
  private static ReadResult[] decodeAll(ImageInput image,
                                          Map<DecodeHint,?> hints,
                                          boolean multiple)
      throws NotFoundError, ChecksumError, FormatError {
    List<ReadResult> results = new ArrayList<>();
    DetectionResult detectorResult = Detector.detect(image, hints, multiple);
    for (ScanPoint[] points : detectorResult.getPoints()) {
      // Points 4 to 7 are the four corner arguments, and all eight points feed the smallest and
      // largest pair spacing.
      DecoderResult decoderResult = ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], minDifference(points), maxDifference(points));
      ReadResult result = new ReadResult(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultKey.ERROR_CORRECTION_LEVEL, decoderResult.getEcLevel());
      // getOther is cast unchecked, so it must be null or a Pdf417ResultMetadata; the extra key is
      // stored only when present.
      Pdf417ResultMetadata pdf417ResultMetadata = (Pdf417ResultMetadata) decoderResult.getOther();
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultKey.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    return results.toArray(EMPTY_RESULT);
  }

  /**
   * Largest horizontal gap of four point pairs, with the pairs (6,2) and (7,3) scaled by 17/18 in
   * integer division. For example, gaps 90, 108, 85 and 100 become 90, 102, 85 and 94, so the
   * result is 102.
   */
  private static int maxDifference(ScanPoint[] points) {
    return Math.max(
        Math.max(pointDistance(points[0], points[4]),
            pointDistance(points[6], points[2]) * 17 / 18),
        Math.max(pointDistance(points[1], points[5]),
            pointDistance(points[7], points[3]) * 17 / 18)
    );
  }

  private static int pointDistance(ScanPoint a,ScanPoint b) {
    // Absolute x difference truncated to int; a null point gives 0, which cannot raise the
    // maximum.
    return null != a && null != b ? (int) Math.abs(a.getX() - b.getX()) : 0;
  }

  private static int minDifference(ScanPoint[] points) {
    return Math.min(
        Math.min(minPointDistance(points[0], points[4]),
            minPointDistance(points[6], points[2]) * 17 / 18),
        Math.min(minPointDistance(points[1], points[5]),
            minPointDistance(points[7], points[3]) * 17 / 18)
    );
  }

  private static int minPointDistance(ScanPoint a,ScanPoint b) {
    // A null point gives Integer.MAX_VALUE, so a missing (0,4) or (1,5) pair cannot become the
    // minimum.
    return null != a && null != b ? (int) Math.abs(a.getX() - b.getX()) : Integer.MAX_VALUE;
  }

  @Override
  public ReadResult decode(ImageInput image) throws NotFoundError, ChecksumError, FormatError {
    return decode(image, null);
  }

  @Override
  public ReadResult decode(ImageInput image, Map<DecodeHint,?> hints)
      throws NotFoundError, ChecksumError, FormatError {
    // false asks for a single symbol; an empty result or a null first entry ends in NotFoundError.
    ReadResult[] result = decodeAll(image, hints, false);
    if (result.length != 0 && result[0] != null) {
      return result[0];
    }
    throw NotFoundError.getInstance();
  }

  @Override
  public void reset() {
    // do nothing
  }

}
