/*
 * Holds one drawable resource id as a constant integer, in a class that cannot be instantiated.
 */
package resources;

public final class DrawableIds {

  private DrawableIds() {}

  public static final int abc_vector_test = 2131230887;
}
