/*
 * Empty abstract class with no members, fields or methods.
 */
package com.valmelor.app;

public abstract class AbstractTen {
}
