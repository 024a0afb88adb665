/*
 * Defines each dashboard tab as a fixed set of a title string resource, the file type it handles
 * and four options, each an icon and label resource pair. The five file tabs share the same layout
 * of scan, select, pro and setting options, while OPTION_TAB lists appearance, privacy policy,
 * support and chat. Helper maps a FileExtension back to its tab.
 */
package com.evsarel.bundle.model

import com.evsarel.bundle.R

enum class TabInfo(var title: Int, val extension: FileExtension, val option1: Option, val option2: Option, val option3: Option, val option4: Option) {

    AAB_TAB(R.string.label_aab, FileExtension.AAB, Option(R.drawable.ic_search_flat, R.string.scan_aab), Option(R.drawable.ic_select_file_2, R.string.select_aab), Option(R.drawable.ic_quality_small, R.string.pro), Option(R.drawable.ic_setting, R.string.setting)),
    APKS_TAB(R.string.label_apks, FileExtension.APKS, Option(R.drawable.ic_search_flat, R.string.scan_apks), Option(R.drawable.ic_select_file_2, R.string.select_apks), Option(R.drawable.ic_quality_small, R.string.pro), Option(R.drawable.ic_setting, R.string.setting)),
    XAPK_TAB(R.string.label_xapk, FileExtension.XAPK, Option(R.drawable.ic_search_flat, R.string.scan_xapk), Option(R.drawable.ic_select_file_2, R.string.select_xapk), Option(R.drawable.ic_pro, R.string.pro), Option(R.drawable.ic_setting, R.string.setting)),
    APK_TAB(R.string.label_apk, FileExtension.APK, Option(R.drawable.ic_search_flat, R.string.scan_apk), Option(R.drawable.ic_select_file_2, R.string.select_apk), Option(R.drawable.ic_pro, R.string.pro), Option(R.drawable.ic_setting, R.string.setting)),
    APKM_TAB(R.string.label_apkm, FileExtension.APKM, Option(R.drawable.ic_search_flat, R.string.scan_apkm), Option(R.drawable.ic_select_file_2, R.string.select_apkm), Option(R.drawable.ic_pro, R.string.pro), Option(R.drawable.ic_setting, R.string.setting)),
    /**
     * OPTION_TAB still carries FileExtension.AAB, so code that reads extension from it gets AAB.
     */
    OPTION_TAB(R.string.label_more, FileExtension.AAB, Option(R.drawable.ic_theme, R.string.label_appear), Option(R.drawable.ic_privacy, R.string.label_privacy_policy), Option(R.drawable.ic_support, R.string.label_support), Option(R.drawable.ic_telegram, R.string.label_chat));

    object Helper {

        /**
         * Only APKS, XAPK and APK map to a tab; AAB and APKM return null, so callers must handle
         * null even for these known types.
         */
        fun getTabInfo(extension: FileExtension): TabInfo? {
            return when (extension) {
                FileExtension.APKS -> APKS_TAB
                FileExtension.XAPK -> XAPK_TAB
                FileExtension.APK -> APK_TAB
                else -> null
            }
        }

    }

}
