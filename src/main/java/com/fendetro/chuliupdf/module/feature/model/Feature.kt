package com.fendetro.chuliupdf.module.feature.model

/**
 * A conversion the server offers. type names it in the upload url (for example "pdf_to_jpg"),
 * isMultiple lets several files be picked, and fileFormats are the files it takes.
 */
class Feature(
    val type: String? = null,
    val name: String = "",
    val isMultiple: Boolean = false,
    val fileFormats: List<FileFormat> = emptyList()
)

/** A file kind a feature takes: the extension the picker matches and the type it is uploaded as. */
class FileFormat(val extension: String = "", val mimeType: String? = null)

/** A group of features shown as one section of the list. */
class Channel(val name: String = "", val features: List<Feature> = emptyList())
