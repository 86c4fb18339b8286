package ru.ralnerix.launcher.client
