/*
 * Subclasses AndroidX FileProvider without changes, so all of its behavior comes from the library
 * class.
 */
package com.dallero.blackboard.utilities

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
