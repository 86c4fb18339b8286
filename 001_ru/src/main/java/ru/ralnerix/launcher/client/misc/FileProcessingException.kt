package ru.ralnerix.launcher.client.misc

/**
 * A failure while preparing a client's files on disk.
 */
class FileProcessingException(cause: Exception) : Exception(cause)
