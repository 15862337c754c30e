/*
 * Names each stage of report work, from idle through email sending, plus error.
 */
package eu.lanlaren.app.ui.report

enum class ReportStatus { IDLE, EXTRACTING, READY, GENERATING_PDF, EMAIL_SENDING, EMAIL_SENT, ERROR }
