/*
 * Runs one conversion on the calling thread and reports it only through LiveData posts. step goes
 * from 0 to 3 and installing is true during the run. A successful run ends with installedFile, a
 * refused bundle with errorMessage, and an IOException with failure. One OkHttp client serves both
 * the Retrofit upload and the plain download, and the companion's copy drives both progress
 * values.
 */
package app.common.core.install

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.gson.converter.GsonConverterFactory
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileResponse
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * The .aab conversion client: uploads the bundle to the conversion server, which answers where to
 * fetch the universal APK, then downloads that APK into app storage.
 */
class InstallViewModel : ViewModel() {

    // Step of the step view: 0 upload, 1 convert, 2 download, 3 install
    val step = MutableLiveData<Int>()
    // Upload progress in percent
    val uploadProgress = MutableLiveData<Int>()
    // Download progress in percent
    val downloadProgress = MutableLiveData<Int>()
    /**
     * Set only when the upload starts and when the download starts.
     */
    val statusText = MutableLiveData<String>()
    val installing = MutableLiveData<Boolean>()
    /**
     * Posted last on success, after archivePath points at the APK.
     */
    val installedFile = MutableLiveData<File>()
    // The server's message for a bundle it could not convert
    val errorMessage = MutableLiveData<String>()
    // A network failure
    val failure = MutableLiveData<String>()
    var archivePath = ""

    interface ConversionApi {
        @Multipart
        @POST("upload")
        fun upload(@Part file: MultipartBody.Part): Call<FileResponse>
    }

    /**
     * The read timeout also covers the wait while the server converts before it answers.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * execute() blocks on both network calls, so this must run off the main thread; postValue
     * allows posting from there.
     */
    fun installArchive(archivePath: String) {
        val bundle = File(archivePath)
        installing.postValue(true)
        try {
            step.postValue(0)
            statusText.postValue("Uploading..")
            // Built on every call, so a new serverUrl takes effect on the next run.
            val api = Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory(Gson()))
                .build()
                .create(ConversionApi::class.java)
            // ProgressBody streams the bundle from disk as form field file under its own file name
            // and posts the upload percent.
            val part = MultipartBody.Part.createFormData("file", bundle.name, ProgressBody(bundle) { uploadProgress.postValue(it) })
            val response = api.upload(part).execute()
            val answer = response.body()
            // A non-2xx reply or an empty body becomes an IOException and so ends in failure, not
            // errorMessage.
            if (!response.isSuccessful || answer == null) {
                throw IOException("Server error ${response.code()}")
            }
            step.postValue(1)
            // A successful reply can still carry an exception; the run then stops at step 1
            // without downloading.
            answer.exception?.let {
                installing.postValue(false)
                errorMessage.postValue(it.userFacingMessage)
                return
            }

            step.postValue(2)
            statusText.postValue("Downloading..")
            // Named after the bundle, e.g. game.aab gives game.apk in app file storage, replacing
            // any earlier file of that name.
            val apk = File(TinyApplication.getInstance().filesDir, bundle.nameWithoutExtension + ".apk")
            client.newCall(Request.Builder().url(answer.fileUrl).build()).execute().use { download ->
                val body = download.body()
                if (!download.isSuccessful || body == null) throw IOException("Download failed ${download.code()}")
                body.byteStream().use { input ->
                    apk.outputStream().use { copy(input, it, body.contentLength()) { percent -> downloadProgress.postValue(percent) } }
                }
            }
            // this. is needed because the parameter of the same name shadows the property.
            this.archivePath = apk.path
            step.postValue(3)
            installing.postValue(false)
            installedFile.postValue(apk)
        } catch (e: IOException) {
            installing.postValue(false)
            failure.postValue(e.message ?: "Network error")
        }
    }

    // The bundle's bytes, reporting the share written in percent
    private class ProgressBody(private val file: File, private val onProgress: (Int) -> Unit) : RequestBody() {
        override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            // Each call rereads the file from the start, so a repeated write restarts the percent
            // at 0.
            file.inputStream().use { copy(it, sink.outputStream(), file.length(), onProgress) }
        }
    }

    companion object {
        // Copies input to output, reporting the share of total copied in percent
        private fun copy(input: InputStream, output: OutputStream, total: Long, onProgress: (Int) -> Unit) {
            val buffer = ByteArray(8192)
            var done = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                done += read
                // Integer percent of the running total, e.g. 4,096 of 10,000 bytes gives 40; it is
                // posted after every read, so values can repeat.
                if (total > 0) onProgress((done * 100 / total).toInt())
            }
        }

        // The conversion server: the stand-in under stubs/ on this machine unless set otherwise
        var serverUrl: String = System.getProperty("conversion.server.url", "http://127.0.0.1:8080/")
    }
}
