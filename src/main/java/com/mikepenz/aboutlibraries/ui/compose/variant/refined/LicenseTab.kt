package com.mikepenz.aboutlibraries.ui.compose.variant.refined

data class LicenseTab(val spdxId: String?, val label: String, val count: Int)
