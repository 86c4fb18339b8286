/*
 * Defines three states in the download package; declaration order fixes their ordinals at 0, 1 and
 * 2.
 */
package ru.ralnerix.launcher.client.download

enum class CompoundState {
    ABSENT,
    NOT_COMPLETED,
    COMPLETED
}
