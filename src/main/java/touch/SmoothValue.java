/*
 * Eases a float toward a target step by step. setTarget fixes the target and a minimum step size,
 * each update call moves currentValue part of the way, and running turns false once the value
 * equals the target exactly. setValue and snapToTarget jump to a value without easing.
 */
package touch;

public class SmoothValue {
  private volatile float currentValue;
  private float targetValue;
  private volatile boolean running;
  private float smoothing = 0.2f;
  private float thresholdScale = 0.125f;
  private float epsilon;

  /**
   * Moves the fraction epsilon of the way to target, and snaps to target when the step is under
   * 0.0001 or would overshoot: from 0 toward 10 with 0.5 it returns 5.
   */
  private static final float stepTowards(float current, float target, float epsilon) {
    if (current == target) {
      return target;
    }
    final float diff = target - current;
    final float step = diff * epsilon;

    final float output = current + step;
    if (Math.abs(output - current) < 0.0001f) {
      return target;
    }
    if (output == current) {
      return target;
    }
    if (current > target && output < target) {
      return target;
    }
    if (current < target && output > target) {
      return target;
    }
    return output;
  }

  /**
   * With smoothing 0.2, maxStep 0.5 and epsilon 1.25, going from 0 toward 10: next is 2,
   * stepTowards gives 1, which is under epsilon, so the result is 1.25.
   */
  private static final float smoothStep(
      float current, float target, float maxStep, float smoothing, float epsilon) {
    final float diff = target - current;
    final float absDiff = Math.abs(diff);
    if (absDiff <= epsilon) {
      return target;
    }
    final float next = current + diff * smoothing;

    final float step = stepTowards(current, next, maxStep);

    if (Math.abs(step - current) < epsilon) {
      return current + Math.signum(diff) * epsilon;
    }
    return step;
  }

  /**
   * The minimum step is thresholdScale times the distance, and at least 0.0001: a distance of 10
   * gives 1.25, while a distance of zero keeps the old epsilon.
   */
  private final void updateEpsilon(float delta) {
    if (delta == 0f) return;

    epsilon = Math.abs(delta * thresholdScale);
    if (epsilon < 0.0001f) {
      epsilon = 0.0001f;
    }
  }

  public final void snapToTarget() {
    running = false;
    currentValue = targetValue;
  }

  public final float getCurrentValue() {
    return currentValue;
  }

  public boolean isRunning(){
    return running;
  }

  public final void setValue(float value) {
    running = false;
    currentValue = value;
    targetValue = value;
  }

  public final void setSmoothing(float value) {
    smoothing = value;
  }

  public final void setThresholdScale(float value) {
    thresholdScale = value;
  }

  public final void setTarget(float target) {
    if (targetValue != target) {
      targetValue = target;
      updateEpsilon(targetValue - currentValue);
      running = true;
    }
  }

  public final boolean update(float deltaTime) {
    if (running) {
      currentValue = smoothStep(currentValue, targetValue, deltaTime, smoothing, epsilon);
      running = currentValue != targetValue;
    }
    return running;
  }
}
