package de.norvovex.charts.projectCharts;

/**
 * The project documentation as it is drawn from the RTF documentation template (system property
 * DocumentationTemplate): drawDocumentation( View, Document ) of ProjectDocumentation.
 */
public class ProjectDocumentationRTF extends ProjectDocumentation {

}
