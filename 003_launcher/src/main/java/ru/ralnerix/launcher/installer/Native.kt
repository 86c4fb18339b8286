/*
 * Loads the acc_check native library when the object is first accessed and exposes
 * checkAccessible, a native function returning a boolean for a path.
 */
package ru.ralnerix.launcher.installer

object Native {

    init { System.loadLibrary("acc_check") }

    @JvmStatic external fun checkAccessible(path: String) : Boolean

}
