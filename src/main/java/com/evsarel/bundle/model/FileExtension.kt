/*
 * Lists the five bundle and package file types, each with its lowercase extension string.
 */
package com.evsarel.bundle.model

enum class FileExtension(var extension: String) {

    AAB("aab"), APKS("apks"), APK("apk"), XAPK("xapk"), APKM("apkm");
}
