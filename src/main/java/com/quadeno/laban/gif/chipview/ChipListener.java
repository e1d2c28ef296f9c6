/*
 * Callback interface that reports chip selection and deselection by index.
 */
package com.quadeno.laban.gif.chipview;

public interface ChipListener{
 	void chipSelected(int index);
 	void chipDeselected(int index);
}
