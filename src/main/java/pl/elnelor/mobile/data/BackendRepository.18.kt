package pl.elnelor.mobile.data

/**
 * 30 * 1024 * 1024 = 31,457,280 bytes.
 */
private const val MAX_GUARDED_PDF_BYTES = 30 * 1024 * 1024

// ASCII "%PDF-" file header
private val PDF_MAGIC = byteArrayOf(0x25, 0x50, 0x44, 0x46, 0x2D)

private const val OFFER_AI_DRAFT_CONNECT_TIMEOUT_MS = 15_000

private const val OFFER_AI_DRAFT_READ_TIMEOUT_MS = 180_000

private const val OFFER_AI_DRAFT_TIMEOUT_MESSAGE = "AI tworzy szkic oferty dluzej niz zwykle. Zapisano slad w Zatwierdz AI; sprobuj ponownie, jesli etap nie ruszyl dalej."

/**
 * 240,000 ms is four minutes, so polling every 2,500 ms allows at most 96 checks.
 */
private const val OFFER_AI_JOB_CLIENT_TIMEOUT_MS = 240_000L

private const val OFFER_AI_JOB_POLL_INTERVAL_MS = 2_500L
