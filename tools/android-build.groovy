// Build step run by gmavenplus in generate-sources (see pom.xml):
// 1. unzips each AAR dependency and puts its classes.jar on the class path in its place;
// 2. runs aapt over the app's and the libraries' resources: R.java for every package and the
//    resource APK that Robolectric loads (named in test_config.properties on the test class path);
// 3. runs aidl over src/main/aidl;
// 4. lays out the sources that are not in the pom's build.excluded list as the compile source root;
// 5. adds the stand-ins in stubs/ as source roots.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.Files
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def run = { List cmd ->
    def proc = cmd.collect { it.toString() }.execute()
    def out = new StringBuffer()
    proc.consumeProcessOutput(out, out)
    if (proc.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$out")
}

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory) return
            def name = e.name
            if (!(name == 'classes.jar' || name == 'AndroidManifest.xml' || name.startsWith('res/'))) return
            def f = new File(dir, name)
            f.parentFile.mkdirs()
            f.bytes = z.getInputStream(e).bytes
        }
    }
}

// aapt v1 rejects a few things that newer library resources hold; mend the unzipped copies.
def fixRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text
        if (f.parentFile.name.startsWith('values')) {
            fixed = fixed.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            fixed = fixed.replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
                    .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
        } else if (f.parentFile.name.startsWith('layout')) {
            fixed = fixed.replaceAll(/"@id\//, '"@+id/')
        }
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
}

// 1. AARs
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def libRes = []
def libPackages = [] as LinkedHashSet
project.artifacts.each { a ->
    if (a.type != 'aar' || a.file == null || !a.file.name.endsWith('.aar')) return
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        if (new File(dir, 'res').exists()) fixRes(new File(dir, 'res'))
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = jarHandler
    }
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) libRes << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def m = (manifest.text =~ /package="([^"]+)"/)
        if (m.find() && a.scope != 'test') libPackages << m.group(1)
    }
}

// 2. aapt
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.apk')
rDir.mkdirs()
def extra = (['com.huawei.astp.macle', 'com.evdelia.udxp.datatracker'] + libPackages.toList()).unique()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', frameworkRes,
           '-S', new File(base, 'src/main/res')]
libRes.each { cmd += ['-S', it] }
cmd += ['-J', rDir, '--extra-packages', extra.join(':'), '-F', apk]
run(cmd)
project.addCompileSourceRoot(rDir.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=ng.mtn.nextgen\n"

// 3. aidl
def aidlSrc = new File(base, 'src/main/aidl')
if (aidlSrc.exists()) {
    def aidlOut = new File(target, 'generated-sources/aidl')
    aidlOut.mkdirs()
    aidlSrc.eachFileRecurse { f ->
        if (!f.name.endsWith('.aidl')) return
        if (f.text =~ /(?m)^\s*parcelable\s/) return
        run(['aidl', "-I${aidlSrc}", "-o${aidlOut}", f])
    }
    project.addCompileSourceRoot(aidlOut.path)
}

// 4. sources that compile: symbolic links under target/src-included
def srcDir = new File(base, 'src/main/java')
def excluded = project.properties['build.excluded'].split(/\s+/).findAll { it }
def included = new File(target, 'src-included')
if (included.exists()) included.deleteDir()
srcDir.eachFileRecurse { f ->
    if (f.directory) return
    def rel = srcDir.toPath().relativize(f.toPath()).toString()
    if (excluded.any { rel == it || rel.startsWith(it.endsWith('/') ? it : it + '/') }) return
    def link = new File(included, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
}
project.compileSourceRoots.remove(srcDir.path)
project.addCompileSourceRoot(included.path)

// 5. stand-ins: stubs/main is built into the app, stubs/server into the tests
def stubsMain = new File(base, 'stubs/main')
if (stubsMain.exists()) project.addCompileSourceRoot(stubsMain.path)
def stubsServer = new File(base, 'stubs/server')
if (stubsServer.exists()) project.addTestCompileSourceRoot(stubsServer.path)
