package com.talnolio.jrebel.xml;

import com.talnolio.jrebel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.ide.model.Project;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes a project's rebel.xml into its source folder, so that the build copies it next to the classes:
 * the project's class output folder, and its web root where it has one.
 */
public class RebelXmlGenerator {

    public static void generateRebelXml(Project project) throws RebelXmlGenerationException {
        File sources = project.getSourceDirectory();
        if (!sources.isDirectory()) {
            throw new RebelXmlGenerationException("Cannot generate rebel.xml: project " + project.getShortLabel()
                    + " has no source folder " + sources, null);
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<application xmlns=\"http://www.zeroturnaround.com\">\n");
        xml.append("  <classpath>\n");
        xml.append("    <dir name=\"").append(path(project.getOutputDirectory())).append("\"/>\n");
        xml.append("  </classpath>\n");
        File webRoot = project.getWebRoot();
        if (webRoot != null) {
            xml.append("  <web>\n");
            xml.append("    <link target=\"/\">\n");
            xml.append("      <dir name=\"").append(path(webRoot)).append("\"/>\n");
            xml.append("    </link>\n");
            xml.append("  </web>\n");
        }
        xml.append("</application>\n");
        File rebelXml = new File(sources, "rebel.xml");
        try {
            Files.write(rebelXml.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RebelXmlGenerationException("Cannot write " + rebelXml, e);
        }
        Logger.info("Generated " + rebelXml);
    }

    private static String path(File dir) {
        return StringEscapeUtils.escapeXml(dir.getAbsolutePath());
    }
}
