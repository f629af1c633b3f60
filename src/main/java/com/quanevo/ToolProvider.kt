/*
 * Builds the fixed catalogue of tools the app offers, as Tool values made from a snake_case key, a
 * display name, a short description, a category label and a drawable icon. getTools is the only
 * way in and keeps no state between calls. ToolsAdapter shows such a list in its given order,
 * tints each card's icon background by the category label, and shows a New or Popular badge when
 * the key is in NEW_TOOL_IDS or POPULAR_TOOL_IDS. Every key in those two badge sets appears in
 * this list.
 */
package com.quanevo

/**
 * A singleton with no fields, so nothing is cached: the catalogue lives only in the literal list
 * inside getTools, and adding, removing or reordering a tool means editing that list.
 */
object ToolProvider {
    /**
     * listOf builds a new list on every call, so a caller can filter or reorder its copy without
     * affecting anyone else. Entries are grouped by category in this order: Time & Date (7),
     * Calculator (6), Utility (19), Text & Language (12), Games (5), Device Info (7) and Other
     * (3), for 59 in all. ToolsAdapter binds tools[position], so this order is also the order the
     * cards appear in when the list is shown unfiltered.
     */
    fun getTools(): List<Tool> {
        // The category strings must match ToolsAdapter's when branches character for character.
        // The first six labels each get their own background tint, while "Other" and any
        // misspelled label fall through to the gray else branch. The keys are unique, and
        // ToolsAdapter compares them against the saved "favorites_set" and the badge sets.
        // Changing a key therefore loses its saved favorite star and any badge it had. Icons may
        // be shared: R.drawable.calendar is used by three entries.
        return listOf(
            // Time & Date
            Tool("analog_time", "Analog Clock", "View analog clock", "Time & Date", R.drawable.clock__1_),
            Tool("digital_time", "Digital Clock", "View digital clock", "Time & Date", R.drawable.clock__2_),
            Tool("stopwatch", "Stopwatch", "Measure time intervals", "Time & Date", R.drawable.stop_watch__1_),
            Tool("calendar", "Calendar", "View calendar", "Time & Date", R.drawable.calendar),
            Tool("bangla_calendar", "Bangla Calendar", "View Bangla calendar", "Time & Date", R.drawable.calendar),
            Tool("age_calculator", "Age Calculator", "Calculate your age", "Time & Date", R.drawable.calendar__1_),
            Tool("leap_year", "Leap Year Checker", "Check if year is leap year", "Time & Date", R.drawable.calendar),
            
            // Calculator
            Tool("calculator", "Calculator", "Perform calculations", "Calculator", R.drawable.calculator),
            Tool("bmi_calculator", "BMI Calculator", "Calculate body mass index", "Calculator", R.drawable.body_mass_index),
            Tool("currency_converter", "Currency Converter", "Convert currencies", "Calculator", R.drawable.exchange_rate),
            Tool("discount", "Discount Calculator", "Calculate discounts", "Calculator", R.drawable.calculator__1_),
            Tool("fuel_calculator", "Fuel Calculator", "Calculate fuel costs", "Calculator", R.drawable.fuel),
            Tool("interest", "Interest Calculator", "Calculate interest", "Calculator", R.drawable.interest_rate),
            
            // Utility
            Tool("flashlight", "Flashlight", "Turn on flashlight", "Utility", R.drawable.flashlight),
            Tool("compass", "Compass", "Find direction", "Utility", R.drawable.compass),
            Tool("qr_scanner", "QR Scanner", "Scan QR codes", "Utility", R.drawable.scan),
            Tool("qr_generator", "QR Generator", "Generate QR codes", "Utility", R.drawable.qr_code),
            Tool("magnifying_glass", "Magnifying Glass", "Magnify text and objects", "Utility", R.drawable.search),
            Tool("password_generator", "Password Generator", "Generate secure passwords", "Utility", R.drawable.pin_code),
            Tool("quick_note", "Quick Note", "Take quick notes", "Utility", R.drawable.notebook_writing),
            Tool("speaker_cleaner", "Speaker Cleaner", "Clean speaker with sound", "Utility", R.drawable.speaker),
            Tool("pedometer", "Pedometer", "Track your steps", "Utility", R.drawable.pedometer),
            Tool("pdf_to_word", "PDF to Word", "Convert PDF to Word document", "Utility", R.drawable.ic_pdf_to_word),
            Tool("word_to_pdf", "Word to PDF", "Convert Word document to PDF", "Utility", R.drawable.ic_word_to_pdf),
            Tool("image_to_pdf", "Image to PDF", "Convert images to PDF document", "Utility", R.drawable.ic_image_to_pdf),
            Tool("image_converter", "Image Converter", "Convert images (JPG, PNG, WEBP)", "Utility", R.drawable.ic_image_converter),
            Tool("collage_maker", "Collage Maker", "Combine multiple photos into one", "Utility", R.drawable.ic_collage_maker),
            Tool("image_ratio", "Image Ratio", "Change aspect ratio of an image", "Utility", R.drawable.ic_image_ratio),
            Tool("photo_watermark", "Photo Watermark", "Add logo or text stamp to photos", "Utility", R.drawable.ic_watermark),
            Tool("pdf_merge_split", "PDF Merge & Split", "Combine or extract pages of PDFs", "Utility", R.drawable.ic_pdf_merge_split),
            Tool("metal_detector", "Metal Detector", "Detect metallic objects using sensor", "Utility", R.drawable.ic_metal_detector),
            Tool("heart_rate", "Heart Rate", "Measure heart pulse rate with camera", "Utility", R.drawable.ic_heart_rate),
            
            // Text & Language
            Tool("text_to_speech", "Text to Speech", "Convert text to speech", "Text & Language", R.drawable.text_to_speech),
            Tool("text_repeater", "Text Repeater", "Repeat text multiple times", "Text & Language", R.drawable.icons8_text_color_50),
            Tool("morse_code", "Morse Code", "Convert to/from morse code", "Text & Language", R.drawable.morse_code),
            Tool("image_to_text", "Image to Text", "Extract text from images", "Text & Language", R.drawable.text_to_image),
            Tool("voice_recorder", "Voice Recorder", "Record audio", "Text & Language", R.drawable.voice_message),
            Tool("bangla_caption", "Bangla Caption", "Statuses & image card designer", "Text & Language", R.drawable.ic_caption),
            Tool("nickname_generator", "Nickname Generator", "Generate stylized fancy names", "Text & Language", R.drawable.ic_nickname_gen),
            Tool("banglish_converter", "Banglish Converter", "বাংলা ↔ Banglish convert", "Text & Language", R.drawable.ic_banglish),
            Tool("text_to_emoji", "Text to Emoji", "Convert text into emoji letters", "Text & Language", R.drawable.ic_text_to_emoji),
            Tool("emoticons_library", "Emoticons Library", "Character faces & emoji art", "Text & Language", R.drawable.ic_emoticon_library),
            Tool("emoji_directory", "Emoji Directory", "Browse & type 2000+ emojis", "Text & Language", R.drawable.ic_emoji_directory),
            Tool("emoji_kitchen", "Emoji Kitchen", "Merge two emojis into a sticker", "Text & Language", R.drawable.ic_emoji_kitchen),
            
            // Games
            Tool("snake_game", "Snake Game", "Play classic snake game", "Games", R.drawable.game),
            Tool("tic_tac_toe", "Tic Tac Toe", "Play tic tac toe", "Games", R.drawable.tic_tac_toe),
            Tool("game_2048", "2048 Game", "Play 2048 puzzle game", "Games", R.drawable.ic_2048_game),
            Tool("water_sort", "Water Sort", "Sort colored water", "Games", R.drawable.water_sort_happy_128_128),
            Tool("love_test", "Love Test", "Test love compatibility", "Games", R.drawable.love),
            
            // Device Info
            Tool("device_info", "Device Info", "View device information", "Device Info", R.drawable.edit_info),
            Tool("battery_info", "Battery Info", "View battery details", "Device Info", R.drawable.battery),
            Tool("cpu_info", "CPU Info", "View CPU information", "Device Info", R.drawable.cpu),
            Tool("ram_info", "RAM Info", "View RAM information", "Device Info", R.drawable.ram),
            Tool("storage_info", "Storage Info", "View storage information", "Device Info", R.drawable.ic_vault),
            Tool("internet_speed", "Internet Speed", "Test internet speed", "Device Info", R.drawable.fast),
            Tool("wifi_analyzer", "WiFi Analyzer", "Analyze WiFi networks", "Device Info", R.drawable.wifi_signal),
            
            // Other
            Tool("storage_cleanup", "Storage Cleanup", "Clean storage space", "Other", R.drawable.ic_cleanup),
            Tool("todo_list", "To-Do List", "Manage your tasks", "Other", R.drawable.to_do_list),
            Tool("unit_converter", "Unit Converter", "Convert units", "Other", R.drawable.icons8_conversion_50)
        )
    }
}
