/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.quadeno.laban.gif.persistent;

public class Faces 
{
}
