package org.zeroturnaround.common;

/**
 * A value that is one of two: a left (by convention an error) or a right (a result).
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  private final boolean isRight;

  private Either(L left, R right, boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(L left) {
    return new Either<L, R>(left, null, false);
  }

  public static <L, R> Either<L, R> right(R right) {
    return new Either<L, R>(null, right, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  public L getLeft() {
    if (isRight) {
      throw new IllegalStateException("Either is right: " + right);
    }
    return left;
  }

  public R getRight() {
    if (!isRight) {
      throw new IllegalStateException("Either is left: " + left);
    }
    return right;
  }

  @Override
  public String toString() {
    return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
  }
}
