/*
 * Subclasses implement only the abstract members. Every other method is a non-open alias that
 * forwards to one of them, so behavior can only change in the abstract member, never in the alias.
 */
package com.huawei.astp.macle.util.file

import java.io.File

/**
 * A directory or file on the app's disk; LocalFilePath is the implementation. The names callers
 * use all lead to the seven members it overrides.
 */
abstract class AppFileDir {
    abstract fun exists2(): Boolean
    abstract fun mkdirs2(): AppFileDir
    abstract fun resolve2(other: String): AppFileDir
    abstract fun resolveChild(other: String): AppFileDir
    abstract fun resolveFile(other: String): File
    abstract fun getPath2(): String
    abstract fun toFile2(): File

    /**
     * resolve goes through resolve2, while child, getChild, append and the / operator all use
     * resolveChild. The subclass may make these two behave differently.
     */
    fun resolve(other: String): AppFileDir = resolve2(other)
    fun child(other: String): AppFileDir = resolveChild(other)
    fun getChild(other: String): AppFileDir = resolveChild(other)
    fun append(other: String): AppFileDir = resolveChild(other)
    operator fun div(other: String): AppFileDir = resolveChild(other)

    fun toFile(): File = toFile2()
    fun toFile(other: String): File = resolveFile(other)
    fun getFile(): File = toFile2()
    fun asFile(): File = toFile2()
    fun getDir(): File = toFile2()
    fun getAppsDir(): File = toFile2()
    fun rootDirectory(): File = toFile2()

    fun exists(): Boolean = exists2()
    fun mkdirs(): AppFileDir = mkdirs2()
    fun mkdir(): AppFileDir = mkdirs2()
    /**
     * Asks the file system on every call, so the answer reflects the disk at that moment.
     */
    fun isDir(): Boolean = toFile2().isDirectory

    fun getPath(): String = getPath2()
    fun path(): String = getPath2()
    val rootPath: String
        get() = getPath2()
}
