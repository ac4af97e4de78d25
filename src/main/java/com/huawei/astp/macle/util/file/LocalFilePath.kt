/*
 * Wraps one local path as an AppFileDir. On API 26 and later it keeps a java.nio Path, and below
 * that only the string form. Each operation branches on the API level to use either Files or File.
 * Resolving a child returns a new LocalFilePath and leaves this instance unchanged.
 */
package com.huawei.astp.macle.util.file

import android.os.Build
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * API 26 及以上使用 java.nio.file.Path，低版本使用 File 路径
 */
class LocalFilePath : AppFileDir {
    private var nioPath: Path? = null
    private lateinit var filePath: String

    /**
     * Sets neither path, so the other methods need an instance built by one of the other
     * constructors.
     */
    constructor() : super()

    constructor(path: Path) : super() {
        this.nioPath = path
        this.filePath = path.toString()
    }

    constructor(file: File) : super() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.nioPath = file.toPath()
            // When both fields are set, filePath mirrors the string form of nioPath.
            this.filePath = this.nioPath.toString()
        } else {
            this.filePath = file.path
        }
    }

    constructor(path: String) : this(File(path)) {
    }

    override fun exists2(): Boolean {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.exists(this.nioPath)
        } else {
            File(this.filePath).exists()
        }
    }

    override fun mkdirs2(): AppFileDir {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createDirectories throws on failure, while the File branch ignores the false that
            // mkdirs returns.
            Files.createDirectories(nioPath)
        } else {
            File(this.filePath).mkdirs()
        }
        // Returns itself so that calls can be chained.
        return this
    }

    override fun resolve2(other: String): AppFileDir {
        return resolveChild(other)
    }

    override fun resolveChild(other: String): AppFileDir {
        var path:AppFileDir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Joins a relative child name onto this path; on this nio branch an absolute other
            // replaces the path entirely.
            path = LocalFilePath(nioPath!!.resolve(other))
        } else {
            path = LocalFilePath(File(this.filePath, other))
        }
        return path;
    }

    override fun resolveFile(other: String): File {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nioPath!!.resolve(other).toFile()
        } else {
            File(this.filePath, other)
        }
    }

    override fun getPath2(): String {
        return filePath
    }

    override fun toFile2(): File {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nioPath!!.toFile()
        } else {
            File(filePath)
        }
    }

    override fun toString(): String {
        return filePath
    }
}
