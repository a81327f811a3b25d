// Android build steps Maven has no plugin for, run by gmavenplus in generate-sources:
// puts each AAR's classes.jar on the class path, links the app's and the AARs' resources with
// aapt, writes each library's R with the final ids, and tells Robolectric where they are.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aars/${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        new ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        // aapt v1 refuses bare <id/> items, formats on android: attrs and @id before @+id.
        if (res.exists()) res.eachFileRecurse { file ->
            if (!file.name.endsWith('.xml')) return
            def text = file.text
            def fixed = file.parentFile.name.startsWith('values')
                    ? text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                          .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                          .replaceAll(/<attr format="[^"]*" (name="android:)/, '<attr $1')
                    : text.replace('"@id/', '"@+id/')
            if (fixed != text) file.text = fixed
        }
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = jarHandler
    if (res.exists()) libraries << dir
}

def gen = new File(target, 'generated-sources/r')
def symbols = new File(target, 'r-symbols')
[gen, symbols].each { it.mkdirs() }
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-I', project.properties['framework.res'],
               '-J', gen.path, '-F', apk.path, '--output-text-symbols', symbols.path,
               '--extra-packages', 'com.calvonex.livye', '-S', "${project.basedir}/src/main/res"]
libraries.each { command += ['-S', new File(it, 'res').path] }
def process = command.execute()
def errors = new StringBuffer()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + errors)

// Each library's R (one per package) holds its symbols with the ids aapt gave them in the app.
def finalIds = [:]
new File(symbols, 'R.txt').eachLine { line ->
    def parts = line.split(' ', 4)
    finalIds["${parts[1]} ${parts[2]}"] = parts
}
def symbolLines = { dir -> new File(dir, 'R.txt').readLines().collect { it.split(' ', 4) }.findAll { it.length == 4 } }
libraries.findAll { new File(it, 'R.txt').exists() }
        .groupBy { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }
        .each { packageName, dirs ->
    def classes = new TreeMap<String, List<String>>()
    dirs.collectMany(symbolLines).collect { finalIds["${it[1]} ${it[2]}"] }.findAll { it != null }
            .unique { "${it[1]} ${it[2]}" }.each {
        def value = it[0] == 'int[]' ? "{ ${it[3].replaceAll(/[{}]/, '').trim()} }" : it[3]
        classes.computeIfAbsent(it[1]) { [] } << "public static final ${it[0]} ${it[2]} = ${value};".toString()
    }
    def file = new File(gen, packageName.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = "package ${packageName};\npublic final class R {\n" +
            classes.collect { type, fields -> "public static final class ${type} {\n${fields.join('\n')}\n}" }.join('\n') + "\n}\n"
}
project.addCompileSourceRoot(gen.path)

def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=com.mcbs.simba\n"
