/*
 * Collects four Artifactory settings (user, password, context URL and repo key) while the
 * extension is being constructed, and stops the build if any of them is missing. Three sources are
 * read in a fixed sequence: a gradle.properties in the working directory, then the user-home
 * Gradle properties, then environment variables. Build scripts read the resulting plain properties
 * after construction.
 */
package com.galviro.solutions.artifactoryplugin

class CredentialsPluginExtension{
    /**
     * Key names shared by all three sources; the local file also accepts lowercase aliases for the
     * URL and repo key.
     */
    private def ARTIFACTORY_USER = "ARTIFACTORY_USER"
    private def ARTIFACTORY_PWD = "ARTIFACTORY_PWD"
    private def ARTIFACTORY_URL = "ARTIFACTORY_URL"
    private def ARTIFACTORY_REPO_KEY = "ARTIFACTORY_REPO_KEY"

    def user
    def password
    def contextUrl
    def repoKey

    // Earlier sources win: later ones only fill values that are still empty
    CredentialsPluginExtension(){
        readGradleLocalProperty()
        readGradleUserProperty()
        readSystemEnvironment()
        checkProperties()
    }

    def readGradleLocalProperty(){
        // A relative path, so it resolves against the process working directory rather than the
        // project directory.
        def localGradleProperty = new File('gradle.properties')
        if (localGradleProperty.exists()) {
            def properties = new Properties()
            localGradleProperty.withInputStream { properties.load(it) }
            // Plain assignment suffices because this source is read first; a missing key leaves
            // the field null.
            user = properties.get(ARTIFACTORY_USER)
            contextUrl = properties.get(ARTIFACTORY_URL) ?: properties.get("artifactory_contextUrl")
            password = properties.get(ARTIFACTORY_PWD)
            repoKey = properties.get(ARTIFACTORY_REPO_KEY) ?: properties.get("artifactory_repo_key")
        }
    }

    def readGradleUserProperty(){
        def secretsFile = new File(System.getProperty("user.home") + '/.gradle/gradle.properties')
        if (secretsFile.exists()) {
            def secretProperties = new Properties()
            secretsFile.withInputStream { secretProperties.load(it) }
            // Elvis keeps an earlier value, so user "a" from the local file survives even if this
            // file holds "b"; only a null or empty value is replaced.
            this.user = this.user ?: secretProperties.get(ARTIFACTORY_USER)
            this.password = this.password ?: secretProperties.get(ARTIFACTORY_PWD)
            this.contextUrl = this.contextUrl ?: secretProperties.get(ARTIFACTORY_URL)
            this.repoKey = this.repoKey ?: secretProperties.get(ARTIFACTORY_REPO_KEY)
        }

    }

    def readSystemEnvironment(){
        this.user = this.user ?: System.getenv(ARTIFACTORY_USER)
        this.password = this.password ?: System.getenv(ARTIFACTORY_PWD)
        this.contextUrl = this.contextUrl ?: System.getenv(ARTIFACTORY_URL)
        this.repoKey = this.repoKey ?: System.getenv(ARTIFACTORY_REPO_KEY)
    }

    def checkProperties(){
        // A null or empty value in any of the four fields aborts construction, and with it plugin
        // application.
        if (!user || !password || !contextUrl ||
                !repoKey) {
            def msg = "ERROR: Artifactory credentials cannot be found!\n" +
                    "Please add credentials to one of the next places:\n" +
                    " [DEV]: " +
                    "         \"~\\.gradle\\gradle.properties:\"\n" +
                    "         - ${ARTIFACTORY_USER}\n" +
                    "         - ${ARTIFACTORY_PWD}\n" +
                    "         - ${ARTIFACTORY_URL}\n" +
                    "         - ${ARTIFACTORY_REPO_KEY}\n" +
                    " [CI]: ENV vars: ${ARTIFACTORY_USER}, ${ARTIFACTORY_PWD}\n"
            println(msg)
            // The detailed guidance goes to stdout, while the exception carries only the short
            // message.
            throw new RuntimeException('Artifactory credentials cannot be found!')
        }
        println("Artifactory plugin has resolved successfully credentials.")
    }
}
