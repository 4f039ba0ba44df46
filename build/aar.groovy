// Runs inside Maven after dependency resolution (gmavenplus, phase initialize).
// Maven resolves AARs but never puts them on a class path: unpack each one, point the artifact at its
// classes.jar, and hand its res/ folders and package names to the aapt step.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}/${artifact.artifactId}-${artifact.version}")
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        dir.mkdirs()
        new ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().each { entry ->
                def name = entry.name
                if (entry.directory || !(name == 'classes.jar' || name == 'AndroidManifest.xml' || name == 'R.txt' || name.startsWith('res/'))) return
                def out = new File(dir, name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(entry) }
            }
        }
        if (!classes.exists()) {
            new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
        }
        // Debian's aapt is v1 and does not know aapt2's short form of an id.
        def res = new File(dir, 'res')
        if (res.isDirectory()) res.eachDirMatch(~/values.*/) { values ->
            values.eachFileMatch(~/.*\.xml/) { xml ->
                xml.text = xml.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    artifact.file = classes
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    artifact.artifactHandler = handler

    if (artifact.scope == 'compile') {
        if (new File(dir, 'res').isDirectory()) resDirs << "-S ${new File(dir, 'res').absolutePath}"
        def rTxt = new File(dir, 'R.txt')
        if (rTxt.exists() && rTxt.length() > 0) {
            packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        }
    }
}

project.properties['aapt.libraryRes'] = resDirs.join(' ')
project.properties['aapt.extraPackages'] = packages.unique().join(':')
new File(target, 'generated-sources/r').mkdirs()
new File(target, 'aapt').mkdirs()

// Robolectric's binary resource mode reads the aapt package through this file.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def base = project.basedir.absolutePath
config.text = """android_merged_manifest=${base}/src/main/AndroidManifest.xml
android_resource_apk=${target.absolutePath}/aapt/resources.ap_
android_merged_assets=${base}/src/main/assets
android_custom_package=com.eldaren
"""
