/*
 * Builds an APK from a template zip, driven by the single suspend method mintApk, which runs its
 * stages in a fixed order. It unpacks the template into workingDir/unpacked_template, renders
 * AndroidManifest.xml and colors.xml with Mustache using apkInfo, and rewrites the package name in
 * res-ids.txt. It then copies any icons from workingDir/icons and compiles and links the resources
 * with aapt2. Finally it repacks the linked zip together with classes.dex into unsigned.apk and
 * hands that file to keyStore.signApk. Each stage logs its error and makes mintApk return null, so
 * a later stage runs only after every earlier one succeeded.
 */
package com.android.webapp.service.minter

import android.util.Log
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.MustacheException
import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * This class is responsible for minting apks for the WebApp service.
 */
class ApkMinter(
    private val keyStore: ApkKeyStore,
    private val workingDir: File,
    private val apkInfo: ApkInfo,
) {
    /**
     * Holds the log tag, the template location and the aapt2 runner that both the compile and the
     * link stages use.
     */
    companion object {
        private const val TAG: String = "ApkMinter"
        /**
         * Read only by the unpack stage of mintApk, which extracts every entry of this zip.
         */
        private const val TEMPLATE_APK_PATH: String = "/apex/com.android.webapp/res/webapp-template.zip"


        /**
         * Runs aapt2 and returns its exit code; stdout and stderr are read until the process
         * exits and are logged at info and error level. A missing binary throws from start(),
         * which the callers catch.
         */
        private fun execAapt2(args: List<String>): Int {
            Log.d(TAG, "Invoking aapt2 with args: ${args.joinToString(" ")}")
            // The first list element is the executable and no shell is involved, so a path
            // containing spaces reaches aapt2 as one argument.
            val process = ProcessBuilder(args).start()
            // stderr drains on another thread while stdout is read here, so no full pipe stalls aapt2.
            val stderr = CompletableFuture.supplyAsync { process.errorStream.readAllBytes() }
            // Reading stdout to end of stream returns only once aapt2 closes it, normally at exit,
            // so waitFor below does not block for long.
            val stdout = process.inputStream.readAllBytes()
            val exitCode = process.waitFor()

            stdout.let {
                if (it.isNotEmpty()) {
                    Log.i(TAG, "aapt2 stdout:\n${String(it)}")
                }
            }

            // get() waits for the background stderr read; a failure there surfaces as an
            // exception, which both callers catch as Exception.
            stderr.get().let {
                if (it.isNotEmpty()) {
                    Log.e(TAG, "aapt2 stderr:\n${String(it)}")
                }
            }
            // Callers treat any nonzero code as failure and stop the mint.
            return exitCode
        }
    }

    /**
     * Returns the signed APK from keyStore.signApk, or null if any stage before signing fails.
     */
    suspend fun mintApk(): File? {
        // Unpack the template APK/zip to our local workdir.
        val unpackedTemplateDir = File(workingDir, "unpacked_template")
        // The let result is true only from the return after the last entry; every error path and
        // both catch blocks yield false.
        val unpackSuccess = File(TEMPLATE_APK_PATH).let { templateApkFile ->
            try {
                // mkdirs returns false when the directory already exists, so this stage fails
                // unless unpacked_template is absent, and workingDir must therefore be fresh for
                // each mint.
                if (!unpackedTemplateDir.mkdirs()) {
                    Log.e(TAG, "Failed to create $unpackedTemplateDir")
                    return@let false
                }
                // return@use false leaves only this block, the zip is still closed, and control
                // falls through to the final false below.
                ZipFile(templateApkFile).use { templateZip ->
                    templateZip.entries().asSequence().forEach { entry ->
                        val entryFile = File(unpackedTemplateDir, entry.name)
                        // A file's parent directory is created on demand, so a file entry listed
                        // before its directory entry still unpacks; existing files are
                        // overwritten.
                        if (!entry.isDirectory) {
                            val parentFile = entryFile.parentFile
                            // Log.wtf marks this as a case that is not expected for a path built
                            // under the unpack directory.
                            if (parentFile == null) {
                                Log.wtf(TAG, "Parent file doesn't exist for $entryFile")
                                return@use false
                            } else if (parentFile.exists() || parentFile.mkdirs()) {
                                templateZip.getInputStream(entry).use { inputStream ->
                                    Files.copy(inputStream, entryFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                                }
                            } else {
                                Log.e(TAG, "Failed to create ${entryFile.parentFile}")
                                return@use false
                            }
                        } else if (!entryFile.exists() && !entryFile.mkdirs()) {
                            // A directory entry that already exists is accepted; only a failed
                            // creation aborts.
                            Log.e(TAG, "Failed to create $entryFile")
                            return@use false
                        }
                    }
                    return@let true
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to unpack template", e)
            } catch (e: SecurityException) {
                Log.e(TAG, "Permission denied while unpacking template", e)
            }
            return@let false
        }
        if (!unpackSuccess) {
            return null
        }

        // Render the template and save it in place of the placeholder in the unpacked template.
        val androidManifestSuccess = File(unpackedTemplateDir, "AndroidManifest.xml.mustache").let { templateFile ->
            val manifestFile = File(unpackedTemplateDir, "AndroidManifest.xml")

            // Generate the AndroidManifest.xml from the template.
            try {
                // The reader is closed once compilation ends, and the compiled template is then
                // executed with apkInfo as its context, so template keys resolve against apkInfo's
                // members.
                templateFile.inputStream().reader()
                    .use { Mustache.compiler().compile(it) }
                    .run {
                        val stringWriter = StringWriter()
                        execute(apkInfo, stringWriter)
                        manifestFile.writeText(stringWriter.toString())
                    }
            } catch (e: IOException) {
                // Covers both reading the template and writing AndroidManifest.xml.
                Log.e(TAG, "Failed to read AndroidManifest.xml", e)
                return@let false
            } catch (e: MustacheException) {
                Log.e(TAG, "Failed to execute template for AndroidManifest.xml", e)
                return@let false
            }

            // Change the package name in res-ids.txt (R class) for the variant.
            val resIdFile = File(unpackedTemplateDir, "res-ids.txt")
            try {
                // Every literal occurrence is replaced, including prefixes of longer names:
                // "com.android.webapp.template.x" becomes the new package name followed by ".x".
                resIdFile.inputStream().reader()
                    .use { it.readText() }
                    .replace("com.android.webapp.template", apkInfo.packageName)
                    .run {
                        resIdFile.writeText(this)
                    }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to modify res-ids.txt", e)
                return@let false
            }

            // Render Android colors.xml resource.
            File(unpackedTemplateDir, "res/values").let inner@ { valuesResDir ->
                if (!valuesResDir.exists() && !valuesResDir.mkdirs()) {
                    // An existing res/values is reused; it is created only if missing.
                    Log.e(TAG, "Failed to create $valuesResDir")
                    return@inner false
                }

                // Rendered the same way as the manifest, but written into res/values so that aapt2
                // compile picks it up with the other resources.
                File(unpackedTemplateDir, "colors.xml.mustache").let { templateFile ->
                    val colorsFile = File(valuesResDir, "colors.xml")

                    try {
                        templateFile.inputStream().reader()
                            .use { Mustache.compiler().compile(it) }
                            .run {
                                val stringWriter = StringWriter()
                                execute(apkInfo, stringWriter)
                                colorsFile.writeText(stringWriter.toString())
                            }
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to read colors.xml", e)
                        return@inner false
                    } catch (e: MustacheException) {
                        Log.e(TAG, "Failed to execute template for colors.xml", e)
                        return@inner false
                    }
                }
                // The labelled block yields a Boolean, and the run below turns false into failure
                // of the whole manifest stage.
                return@inner true
            }.run {
                if (!this) return@let false
            }

            // Process icons.
            var hasAdaptiveIcon = false
            // Optional; without this directory the template's own icons are left in place.
            val iconsDir = File(workingDir, "icons")
            if (iconsDir.exists()) {
                // The path relative to iconsDir is kept, so icons/res/mipmap-hdpi/ic_launcher.png
                // lands at unpacked_template/res/mipmap-hdpi/ic_launcher.png and replaces the
                // template's file there.
                iconsDir.walkTopDown().forEach { iconFile ->
                    if (!iconFile.isFile) return@forEach

                    // A file with this name at any depth under icons sets the flag.
                    if (iconFile.name == "ic_launcher_foreground.png") {
                        hasAdaptiveIcon = true
                    }

                    val relativeIconPath = iconFile.relativeTo(iconsDir).path
                    val targetIconFile = File(unpackedTemplateDir, relativeIconPath)
                    if (targetIconFile.parentFile == null) {
                        Log.e(TAG, "Failed to get parent file for $targetIconFile")
                        Log.e(TAG, "Failed to process icons")
                        return@let false
                    }

                    // The mkdirs result is ignored; if creation fails, the copy below throws and
                    // is reported.
                    targetIconFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
                    try {
                        Files.copy(iconFile.toPath(), targetIconFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to copy icon resource $iconFile", e)
                        Log.e(TAG, "Failed to process icons")
                        return@let false
                    }
                }
            }

            // Put ic_launcher.xml in place.
            if (hasAdaptiveIcon) {
                // The template's ic_launcher.xml is moved into res/mipmap-anydpi only when a
                // foreground image was supplied, and is skipped without error if the template
                // lacks it.
                val iconXmlFile = File(unpackedTemplateDir, "ic_launcher.xml")
                if (iconXmlFile.exists()) {
                    val targetIconXmlFile = File(unpackedTemplateDir, "res/mipmap-anydpi/ic_launcher.xml")
                    if (targetIconXmlFile.parentFile == null) {
                        Log.e(TAG, "Failed to get parent file for $targetIconXmlFile")
                        Log.e(TAG, "Failed to process icons")
                        return@let false
                    }

                    targetIconXmlFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
                    try {
                        Files.copy(iconXmlFile.toPath(), targetIconXmlFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to copy ic_launcher.xml", e)
                        Log.e(TAG, "Failed to process icons")
                        return@let false
                    }
                }
            }
            return@let true
        }
        if (!androidManifestSuccess) {
            return null
        }
        // This is the file rendered in the manifest stage, passed to aapt2 link with --manifest.
        val androidManifestFile = File(unpackedTemplateDir, "AndroidManifest.xml")

        // Compile the resources with Android AAPT2.
        val resDir = File(unpackedTemplateDir, "res")
        // Like the unpack directory, flat_res must not exist yet, or mkdirs returns false and the
        // mint stops.
        val flatResDir = run {
            val dest = File(workingDir, "flat_res")
            if (!dest.mkdirs()) {
                Log.e(TAG, "Failed to create $dest")
                return@run null
            }

            // aapt2 compile --dir compiles every resource under res into flat files written to
            // dest.
            val command = listOf(
                "/apex/com.android.webapp/bin/aapt2",
                "compile",
                "--dir",
                resDir.absolutePath,
                "-o",
                dest.absolutePath
            )
            // Catching Exception also covers a failure to start the process.
            try {
                val exitCode = execAapt2(command)
                if (exitCode != 0) {
                    Log.e(TAG, "Return code from aapt2 is not 0: $exitCode")
                    return@run null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to run aapt2 compile", e)
                return@run null
            }

            dest
        }
        if (flatResDir == null) {
            return null
        }

        // Link the resources.
        val classesDex = File(unpackedTemplateDir, "classes.dex")
        // Holds the rewritten package name and is passed as --stable-ids, so resource IDs keep the
        // values listed there.
        val resIdsFile = File(unpackedTemplateDir, "res-ids.txt")
        // Passed with -I so that references to platform resources resolve during linking.
        val frameworkResZip = File("/system/framework/framework-res.apk")
        val resLinkedZip = File(workingDir, "res-linked.apk")
        val unsignedApk = File(workingDir, "unsigned.apk")
        run {
            try {
                // listFiles returns null when the path is not a readable directory.
                val flatResFiles = flatResDir.listFiles()
                if (flatResFiles == null) {
                    Log.e(TAG, "Failed to list flat res files")
                    return@run null
                }

                val command = mutableListOf(
                    "/apex/com.android.webapp/bin/aapt2",
                    "link",
                )
                // Each compiled flat file is a positional input to aapt2 link.
                flatResFiles.forEach { flatResFile -> command.add(flatResFile.absolutePath) }
                command += listOf(
                    "-o",
                    resLinkedZip.absolutePath,
                    "-I",
                    frameworkResZip.absolutePath,
                    "--manifest",
                    androidManifestFile.absolutePath,
                    "--stable-ids",
                    resIdsFile.absolutePath,
                )
                val exitCode = execAapt2(command)
                if (exitCode != 0) {
                    Log.e(TAG, "Return code from aapt2 is not 0: $exitCode")
                    return@run null
                }

                // Copy the linked resources into a new zip and append classes.dex.
                ZipFile(resLinkedZip).use { inputZip ->
                    ZipOutputStream(unsignedApk.outputStream()).use { outputZipStream ->
                        inputZip.entries().asSequence().forEach { entry ->
                            // A deflated entry is compressed anew, so the size it had in the
                            // linked zip is dropped; a stored entry keeps its size.
                            entry.compressedSize = -1
                            // The entry object is reused, so name, compression method and time
                            // carry over from the linked zip.
                            outputZipStream.putNextEntry(entry)
                            inputZip.getInputStream(entry).use { it.copyTo(outputZipStream) }
                            outputZipStream.closeEntry()
                        }
                        // classes.dex is appended after all linked entries with the stream's
                        // default compression.
                        outputZipStream.putNextEntry(ZipEntry("classes.dex"))
                        classesDex.inputStream().use { it.copyTo(outputZipStream) }
                        outputZipStream.closeEntry()

                    }
                }
            } catch (e: Exception) {
                // Covers the link run, listing flat_res and writing unsigned.apk.
                Log.e(TAG, "Failed to run link resources", e)
                return@run null
            }
            // A null result from this block makes mintApk return null; otherwise unsigned.apk and
            // workingDir go to keyStore.signApk.
            unsignedApk
        } ?: return null

        // Sign the APK.
        return keyStore.signApk(workingDir, unsignedApk)
    }
}
