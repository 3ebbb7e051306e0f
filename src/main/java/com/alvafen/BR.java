/*
 * Integer ids for data-binding variables, matching the names DataBinderMapperImpl returns for each
 * id.
 */
package com.alvafen;

public class BR {
  public static final int _all = 0;

  public static final int behavior = 1;

  public static final int candlelightBindingItem = 2;

  public static final int handler = 3;

  public static final int operableitem = 4;
}
