package ru.ralnerix.launcher.installer

/**
 * The runnable jar's main class. `java` refuses to start a main class that extends Application
 * unless JavaFX is on the module path, so the jar starts here and hands on to Main.
 */
object Start {
    /**
     * JvmStatic makes main a static method that java can start.
     */
    @JvmStatic
    fun main(args: Array<String>) = Main.main(args)
}
