/*
 * One news item; Klaxon maps the JSON key image_link to the optional imageLink.
 */
package ru.ralnerix.launcher.client.news

import com.beust.klaxon.Json

class NewsEntry @JvmOverloads constructor(val title: String, val text: String, val link: String, val image: String, @Json(name = "image_link")val imageLink: String? = null)
