/*
 * FileProvider subclass that adds no behaviour; everything comes from the androidx base class.
 */
package com.elsazo.safewatch_kiddo;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
