package pl.elnelor.mobile.ui

/** One field of a TestFieldFillOption: the value filled into the field that key names. */
internal data class TestFieldFillValue(
    val key: TestFieldFillKey,
    val value: String,
)
