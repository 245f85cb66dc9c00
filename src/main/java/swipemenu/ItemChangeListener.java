/*
 * Callback whose one method receives two ItemListLayout instances.
 */
package swipemenu;

/**
 * 菜单项布局变化时回调
 */
public interface ItemChangeListener {
    void onChanged(ItemListLayout il, ItemListLayout cil);
}
