/*
 * Registers an "artifactory" extension that resolves repository credentials when the plugin is
 * applied.
 */
package com.galviro.solutions.artifactoryplugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class ArtifactoryPlugin implements Plugin<Project> {
    void apply(Project project) {

        // Gradle instantiates the extension immediately here, so credential lookup and any failure
        // happen during apply.
        project.extensions.create("artifactory", CredentialsPluginExtension)

    }
}
