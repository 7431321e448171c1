// Runs inside Maven (gmavenplus-plugin, phase initialize) with `project` and `log` bound.
// 1. Unpacks every resolved AAR (direct or transitive): classes.jar, libs/*.jar, res/, AndroidManifest.xml.
// 2. Adds each jar as a system-scoped dependency and forces Maven to re-resolve, so the jars reach the
//    compile, kapt and test class paths (Maven itself never puts an AAR on a class path).
// 3. Runs aapt (Debian package "aapt") over src/main/res + every AAR's res/ to build the resource apk that
//    Robolectric loads, and R.java for the app package and every AAR package (--extra-packages).
// 4. Writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
import java.util.zip.ZipFile
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency as ADependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException

File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
aarRoot.mkdirs()
List<File> resDirs = []
Set<String> packages = new LinkedHashSet<>()
int jarCount = 0

// AARs are declared in the pom with <type>aar</type> and a *:* exclusion, so that Maven resolves only the
// .aar file itself: their POMs name other AARs without <type>aar</type> (Gradle reads module metadata
// instead), which plain Maven would look for as missing jars. Here the whole graph is collected again,
// without those exclusions, and a jar that is not served is fetched as an aar instead.
def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def toAether = { d -> new ADependency(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '',
        d.type == 'aar' ? 'aar' : 'jar', d.version), d.scope ?: 'compile') }
def collect = new CollectRequest()
project.dependencies.findAll { it.scope in ['compile', 'runtime', 'test', null] }.each { collect.addDependency(toAether(it)) }
project.dependencyManagement?.dependencies?.each { collect.addManagedDependency(toAether(it)) }
collect.repositories = repos
def allNodes = []
def walk
walk = { n -> allNodes << n; n.children.each { walk(it) } }
// Collect the raw graph (no nearest-wins conflict resolution): AAR POMs and jar POMs name the same
// module with different types, so Maven's conflict resolution would not unify them anyway.
def rawSession = new DefaultRepositorySystemSession(repoSession)
rawSession.dependencyGraphTransformer = null
walk(repoSystem.collectDependencies(rawSession, collect).root)
Map<String, String> managed = [:]
project.dependencyManagement?.dependencies?.each { managed["${it.groupId}:${it.artifactId}".toString()] = it.version }

// Maven already has these on the class path (plain jars reached through plain-jar dependencies).
Set<String> onMavenPath = project.artifacts.findAll { it.artifactHandler.addedToClasspath }
        .collect { "${it.groupId}:${it.artifactId}".toString() } as Set
// One version per group:artifact, the highest, as Gradle would pick.
Map<String, org.eclipse.aether.artifact.Artifact> chosen = [:]
allNodes.findAll { it.dependency }.each { n ->
    def a = n.artifact
    String ga = "${a.groupId}:${a.artifactId}"
    if (onMavenPath.contains(ga) && a.extension != 'aar') return
    if (managed[ga]) a = a.setVersion(managed[ga])
    def prev = chosen[ga]
    // the highest version wins, as in Gradle; an aar beats a jar of the same module
    if (prev == null || new ComparableVersion(a.version) > new ComparableVersion(prev.version) ||
            (a.version == prev.version && a.extension == 'aar')) chosen[ga] = a
}
chosen.values().sort { it.toString() }.each { a0 ->
    def a = a0
    File file
    try {
        file = repoSystem.resolveArtifact(repoSession, new ArtifactRequest(a, repos, null)).artifact.file
    } catch (ArtifactResolutionException e) {
        if (a.extension != 'jar') throw e
        a = new DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'aar', a.version)
        file = repoSystem.resolveArtifact(repoSession, new ArtifactRequest(a, repos, null)).artifact.file
    }
    if (a.extension != 'aar') {
        if (!onMavenPath.contains("${a.groupId}:${a.artifactId}".toString())) {
            project.model.addDependency(new Dependency(groupId: a.groupId, artifactId: a.artifactId + '__jar',
                    version: a.version, scope: 'system', systemPath: file.absolutePath))
            jarCount++
        }
        return
    }
    File dir = new File(aarRoot, "${a.groupId}__${a.artifactId}__${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < file.lastModified()) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(file).withCloseable { zf ->
            zf.entries().each { e ->
                String n = e.name
                boolean wanted = n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' ||
                        n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar'))
                if (e.directory || !wanted) return
                File f = new File(dir, n)
                f.parentFile.mkdirs()
                f.withOutputStream { it << zf.getInputStream(e) }
            }
        }
        stamp.text = a.toString()
    }
    List<File> jars = []
    File classes = new File(dir, 'classes.jar')
    if (classes.isFile()) jars << classes
    File libs = new File(dir, 'libs')
    if (libs.isDirectory()) libs.eachFileMatch(~/.*\.jar/) { jars << it }
    jars.each { j ->
        project.model.addDependency(new Dependency(
                groupId: a.groupId,
                artifactId: a.artifactId + '__' + j.name.replace('.jar', ''),
                version: a.version,
                scope: 'system',
                systemPath: j.absolutePath))
        jarCount++
    }
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.listFiles().length > 0) resDirs << res
    // Debian's aapt is aapt1: rewrite aapt2-only XML (<id name=.../>) in a copy of the res tree.
    File fixed = new File(dir, 'res-aapt1')
    if (res.isDirectory() && !fixed.exists()) {
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            File out = new File(fixed, res.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                out.text = f.getText('UTF-8').replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        // Debian's framework-res.apk is API 29: drop the API 31 attribute it lacks
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            } else {
                out.bytes = f.bytes
            }
        }
    }
    if (res.isDirectory()) { resDirs.remove(res); resDirs << fixed }
    File mf = new File(dir, 'AndroidManifest.xml')
    if (mf.isFile()) {
        String pkg = new groovy.xml.XmlSlurper().parse(mf).@package.text()
        if (pkg) packages << pkg
    }
}
def aars = chosen.values()
// Make Maven resolve the (now larger) dependency list again before the next mojo that needs it.
project.setResolvedArtifacts(null)
project.setDependencyArtifacts(null)
log.info("android-aar: ${chosen.size()} graph nodes, ${jarCount} jars added to the class path")

// ---- resources: aapt ----
String aapt = project.properties['android.aapt'] ?: 'aapt'
// Platform resources to link against: aapt1 cannot read android-all's resources.arsc, so Debian's
// framework-res.apk (package android-framework-res) is given instead.
File frameworkRes = new File(project.properties['android.framework.res'])
File manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
String appPkg = new groovy.xml.XmlSlurper().parse(manifest).@package.text()
packages.remove(appPkg)
File rOut = new File(target, 'generated-sources/r')
File apk = new File(target, 'android/resources.ap_')
apk.parentFile.mkdirs()
rOut.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
                    '-M', manifest.absolutePath, '-I', frameworkRes.absolutePath,
                    '-F', apk.absolutePath, '-J', rOut.absolutePath]
File mainRes = new File(project.basedir, 'src/main/res')
if (mainRes.isDirectory()) cmd += ['-S', mainRes.absolutePath]
resDirs.each { cmd += ['-S', it.absolutePath] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
File aaptLog = new File(target, 'android/aapt.log')
new File(target, 'android/aapt.cmd').text = cmd.join(' ')
Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(aaptLog).start()
int rc = p.waitFor()
if (rc != 0) {
    log.error(aaptLog.text.readLines().take(60).join('\n'))
    throw new IllegalStateException("aapt failed (exit ${rc}), see ${aaptLog}")
}
project.addCompileSourceRoot(rOut.absolutePath)
log.info("android-aar: aapt linked ${resDirs.size()} AAR res dirs, R for ${packages.size() + 1} packages")

File tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
