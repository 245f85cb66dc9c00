/*
 * Turns a signed swipe offset into an alpha of 0.6 × (1 − (|offset| − |maxOffset|)/maxSize)^4, or
 * 0 when maxOffset is 0.
 */
package swipemenu;

public class AlphaCalculator {
	
	public static float computeAlpha(float offset, float maxOffset, int maxSize) {
		if (Float.compare(maxOffset, 0) == 0) {
			return 0;
		}
		//可能为负值
		float absOffset = Math.abs(offset);
		float absMaxOffset = Math.abs(maxOffset);
        float factor = (absOffset - absMaxOffset) / maxSize;
        return (float) Math.pow(1 - factor, 4) * (120.0F / 200);
	}

}
