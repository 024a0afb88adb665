/*
 * Robolectric tests of bundle conversion and install, with a MockWebServer standing in for the
 * conversion server. selectAab writes a dummy app.aab, points InstallViewModel.serverUrl at the
 * server, opens the AAB select screen with that file and taps Install. Each test enqueues its
 * responses first, because the server answers requests in the order they were enqueued. Upload and
 * download run off the main thread, so the tests wait with idleUntil rather than with a single
 * idle. The last test checks the Gson converter on its own through a small Retrofit service.
 */
package com.evsarel.bundle

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.navigation.Navigation
import app.common.core.install.InstallViewModel
import app.gson.converter.GsonConverterFactory
import com.evsarel.bundle.common.AppStatusReceiver
import com.evsarel.bundle.model.FileItem
import com.evsarel.bundle.model.FileResponse
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.shuhart.stepview.StepView
import io.paperdb.Paper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AabInstallTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, which stop
     * shuts down.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun <T : View> MainActivity.view(id: Int) = findViewById<T>(id)
    // Robolectric's ViewAnimator shadow keeps TextSwitcher's next view at child 1, so the last setText is there
    private fun MainActivity.text(id: Int) = (view<TextSwitcher>(id).getChildAt(1) as TextView).text.toString()
    private fun MainActivity.status() = text(R.id.textSwitcherStatusMessage)

    /**
     * Runs up to 400 rounds of main-looper tasks 50 ms apart, about 20 seconds in all. On timeout
     * it returns quietly and the next assertion reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    // The user picks app.aab on the select screen and taps Install, as the dashboard's file list does
    private fun selectAab(showSteps: Boolean): MainActivity {
        // True makes Install stop at aabInstallerInfoFragment first, as the first test asserts.
        Paper.book().write("SHOW_BUNDLE_INSTALLATION_STEPS", showSteps)
        InstallViewModel.serverUrl = server.url("/").toString()
        // The file's bytes are never checked; only the multipart filename is.
        val aab = File(Environment.getExternalStorageDirectory(), "app.aab").apply { writeBytes(ByteArray(64)) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val item = FileItem("app.aab", 0, "", aab.path, null, null, "")
        Navigation.findNavController(main, R.id.nav_host_fragment)
            .navigate(R.id.action_dashBoardFragment2_to_selectAabFileFragment, Bundle().apply { putParcelable("FILE_DATA", item) })
        // Idling after navigate lets the select fragment create its view before installButton is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        main.view<Button>(R.id.installButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun aabUploadedConvertedDownloadedAndInstalled() {
        // Two responses in order: first the upload's JSON, whose fileUrl points back at this
        // server, then the APK bytes that the download fetches.
        server.enqueue(MockResponse().setBody("""{"fileUrl":"${server.url("/files/app.apk")}","exception":null}"""))
        // The APK must already exist under target/test-apks when the tests run.
        server.enqueue(MockResponse().setBody(Buffer().write(File("target/test-apks/one.apk").readBytes())))
        val main = selectAab(true)
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        assertEquals(R.id.aabInstallerInfoFragment, nav.currentDestination?.id)
        assertEquals("How it works?", main.text(R.id.textSwitcher))
        // With the box ticked, the second Install writes false under the flag.
        main.view<CheckBox>(R.id.checkbox).isChecked = true
        main.view<Button>(R.id.installButton).performClick()
        assertFalse(Paper.book().read("SHOW_BUNDLE_INSTALLATION_STEPS", true))

        idleUntil { main.status() == "Ready to install" }
        assertEquals(R.id.aabInstallerFragment, nav.currentDestination?.id)
        assertEquals("Ready to install", main.status())
        // takeRequest returns requests in arrival order: first the multipart upload with a part
        // "file" named app.aab, then the GET of fileUrl.
        val upload = server.takeRequest()
        assertEquals("/upload", upload.path)
        assertTrue(upload.body.readUtf8().contains("form-data; name=\"file\"; filename=\"app.aab\""))
        assertEquals("/files/app.apk", server.takeRequest().path)
        assertEquals(View.VISIBLE, main.view<ImageView>(R.id.imageView).visibility)
        assertNotNull(main.view<ImageView>(R.id.imageView).drawable)
        // After conversion the step view is on step 3 and the determinate bar is full.
        assertEquals(3, main.view<StepView>(R.id.stepView).currentStep)
        val bar = main.view<LinearProgressIndicator>(R.id.progressIndicatorDeterminate)
        assertEquals(100, bar.progress)

        // Records each session's success as the system reports it, so the waits below can count
        // commits.
        val finished = mutableListOf<Boolean>()
        val installer = main.packageManager.packageInstaller
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {} override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {} override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success } // commit finishes the session here
        })
        main.view<Button>(R.id.installFileButton).performClick()
        idleUntil { finished.isNotEmpty() }
        assertEquals(listOf(true), finished)
        // One commit so far, hence one session.
        assertEquals(1, installer.allSessions.size)
        // While the system's answer is awaited, the bar is indeterminate and visible.
        assertTrue(bar.isIndeterminate && bar.visibility == View.VISIBLE)

        // A conflict: after the uninstall the same APK is ready again, without a second upload
        AppStatusReceiver().onReceive(main, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.one"))
        shadowOf(Looper.getMainLooper()).idle()
        // Uninstall starts an activity for result, which receiveResult answers with RESULT_OK.
        main.view<Button>(R.id.unInstallButton).performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idleUntil { main.status() == "Ready to install" }
        assertEquals(R.id.aabInstallerFragment, nav.currentDestination?.id)
        // A null from the one-second takeRequest shows that the server saw nothing beyond the
        // first two requests.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        main.view<Button>(R.id.installFileButton).performClick()
        // The second commit makes the session callback fire again.
        idleUntil { finished.size == 2 }

        // The system's answer goes to the installer as for an APK
        AppStatusReceiver().onReceive(main, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.one"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Installed successfully", main.status())
    }

    @Test
    fun serverExceptionOpensErrorScreenAndFailureToasts() {
        // A 500 answer to the upload ends in a toast naming the code; that activity is not used
        // again.
        server.enqueue(MockResponse().setResponseCode(500))
        selectAab(false)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Server error 500", ShadowToast.getTextOfLatestToast())

        // An exception object in the answer, even with an empty fileUrl, leads to the error screen
        // showing its userFacingMessage.
        server.enqueue(MockResponse().setBody("""{"fileUrl":"","exception":{"status":2,"userFacingMessage":"This bundle could not be converted","technicalMessage":"aapt2 failed"}}"""))
        val main = selectAab(false)
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        idleUntil { nav.currentDestination?.id == R.id.errorResolutionFragment }
        assertEquals(R.id.errorResolutionFragment, nav.currentDestination?.id)
        assertEquals("This bundle could not be converted", main.view<TextView>(R.id.messageTextView).text.toString())
        // requestCount covers the whole test: one upload per run, and no download after the
        // exception.
        assertEquals(2, server.requestCount)
    }

    /**
     * A minimal service that sends a FileResponse and reads one back, used to drive the converter
     * through Retrofit.
     */
    interface Echo {
        @POST("echo")
        fun echo(@Body body: FileResponse): Call<FileResponse>
    }

    @Test
    fun gsonConverterWritesJsonAndReadsOneValue() {
        // Builds a fresh Retrofit for each Gson, so each call uses the converter it is given.
        fun echo(gson: Gson) = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory(gson))
            .build().create(Echo::class.java).echo(FileResponse("a.apk", null))
        server.enqueue(MockResponse().setBody("""{"fileUrl":"b.apk","exception":{"status":1,"userFacingMessage":"u","technicalMessage":"t"}}"""))
        val answer = echo(Gson()).execute().body()!!
        assertEquals("b.apk", answer.fileUrl)
        assertEquals("u", answer.exception!!.userFacingMessage)
        val request = server.takeRequest()
        // The null exception field is left out of the request body, which is what Gson does unless
        // it is told to serialize nulls.
        assertEquals("application/json; charset=UTF-8", request.getHeader("Content-Type"))
        assertEquals("""{"fileUrl":"a.apk"}""", request.body.readUtf8())

        // Even a lenient Gson reads only one value: content after it is refused
        server.enqueue(MockResponse().setBody("""{"fileUrl":"b.apk"} {}"""))
        // runCatching gives null when execute does not throw, so the is-check below also fails in
        // that case.
        val refused = runCatching { echo(GsonBuilder().setLenient().create()).execute() }.exceptionOrNull()
        assertTrue(refused is JsonIOException && refused.message == "JSON document was not fully consumed.")
    }
}
