/*
 * Subclasses FileProvider unchanged, so it behaves exactly like the library class.
 */
package com.solsarix.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
