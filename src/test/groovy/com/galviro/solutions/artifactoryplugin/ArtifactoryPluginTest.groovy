/*
 * Runs the real Gradle on example/build.gradle, each time from a new working directory with its
 * own user home and an environment without inherited ARTIFACTORY_* variables.
 */
package com.galviro.solutions.artifactoryplugin

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class ArtifactoryPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Creates parent directories first, so nested paths such as home/.gradle/gradle.properties can
     * be written into the fresh folder.
     */
    def write(String path, String text) {
        def file = new File(tmp.root, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    // Returns the exit code and what Gradle printed
    def gradle(Map env = [:]) {
        def builder = new ProcessBuilder('gradle', '--no-daemon', '-q', '-b',
                new File('example/build.gradle').absolutePath, 'showCredentials')
                .directory(tmp.root).redirectErrorStream(true)
        // Removing keys from the environment map's key set drops inherited ARTIFACTORY_*
        // variables, so only values from the test's own files and env map reach the build.
        builder.environment().keySet().removeAll { it.startsWith('ARTIFACTORY_') }
        // Pointing user.home at tmp/home makes Gradle read home/.gradle/gradle.properties from
        // this folder; GRADLE_OPTS comes last in the sum, so it overrides any caller entry.
        builder.environment().putAll(env + [GRADLE_OPTS: "-Duser.home=${tmp.root}/home".toString()])
        def process = builder.start()
        // The merged output is read to its end before waitFor, so a full pipe buffer cannot stall
        // the child process.
        def output = process.inputStream.text
        [process.waitFor(), output]
    }

    def assertPrints(Map env = [:], String expected) {
        def (code, output) = gradle(env)
        // Gradle's output is the failure message, so a broken build shows why.
        assertEquals(output, 0, code)
        assertTrue(output, output.contains(expected))
    }

    @Test
    void applyingThePluginResolvesTheValuesForTheBuildScript() {
        write('gradle.properties', 'ARTIFACTORY_USER=alice\nARTIFACTORY_PWD=secret\n' +
                'ARTIFACTORY_URL=http://localhost/a\nARTIFACTORY_REPO_KEY=libs\n')
        assertPrints('Artifactory plugin has resolved successfully credentials.\n' +
                'user: alice\ncontextUrl: http://localhost/a\nrepoKey: libs\n')
    }

    @Test
    void laterSourcesFillOnlyWhatIsStillNullOrEmpty() {
        // The URL is present but empty, so it counts as unresolved.
        write('gradle.properties', 'ARTIFACTORY_USER=local\nARTIFACTORY_URL=\n')
        write('home/.gradle/gradle.properties',
                'ARTIFACTORY_USER=home\nARTIFACTORY_URL=http://home\nARTIFACTORY_REPO_KEY=homeKey\n')
        // User stays "local"; the empty URL and missing repo key come from home; only the
        // password, absent from both files, comes from env.
        assertPrints([ARTIFACTORY_USER: 'env', ARTIFACTORY_PWD: 'envPwd', ARTIFACTORY_URL: 'http://env',
                      ARTIFACTORY_REPO_KEY: 'envKey'], 'user: local\ncontextUrl: http://home\nrepoKey: homeKey\n')
    }

    @Test
    void localFileAcceptsLowercaseAliasesForUrlAndRepoKey() {
        write('gradle.properties', 'ARTIFACTORY_USER=alice\nARTIFACTORY_PWD=secret\n' +
                'artifactory_contextUrl=http://alias\nartifactory_repo_key=aliasKey\n')
        assertPrints('contextUrl: http://alias\nrepoKey: aliasKey\n')
    }

    @Test
    void aMissingValueStopsTheBuildWithGuidance() {
        write('gradle.properties', 'ARTIFACTORY_USER=alice\nARTIFACTORY_PWD=secret\nARTIFACTORY_URL=http://localhost/a\n')
        def (code, output) = gradle()
        // The repo key is absent everywhere, so Gradle must exit with 1.
        assertEquals(output, 1, code)
        assertTrue(output, output.contains('ERROR: Artifactory credentials cannot be found!\nPlease add credentials'))
        assertTrue(output, output.contains('> Artifactory credentials cannot be found!'))
    }
}
