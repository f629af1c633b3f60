package com.quanevo

// Tool ids shown with a "New" badge
internal val NEW_TOOL_IDS = setOf(
    "emoji_kitchen", "bangla_caption", "wifi_analyzer", "heart_rate", "banglish_converter"
)

// Tool ids shown with a "Popular" badge
internal val POPULAR_TOOL_IDS = setOf(
    "qr_scanner", "calculator", "flashlight", "age_calculator", "device_info"
)
