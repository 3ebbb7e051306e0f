/*
 * Empty class with only a no-argument constructor.
 */
package com.alvafen;

public class DataBindingInfo {

  public DataBindingInfo() {
  }
}
