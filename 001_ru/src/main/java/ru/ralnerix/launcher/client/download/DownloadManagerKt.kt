package ru.ralnerix.launcher.client.download
