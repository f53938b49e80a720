/*
 * Checks the Monte Carlo operator end to end against the stubbed platform: its metadata, the
 * dialog it lays out, the schema it declares at design time, the samples and summary a Spark run
 * writes, and the tabs of its visualization. The companion object holds the shared fixture.
 * params, the Spark session and output are lazy, so the first test that needs the run triggers it
 * once. Later tests then reuse the same written output in the temporary directory.
 */
package com.vellavio.finance.montecarlo

import java.nio.file.Files

import com.vellavio.finance.montecarlo.MonteCarloUtil._
import com.vellavio.plugin.core.{OperatorListener, OperatorSchemaManager}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.utils.HdfsParameterUtils._
import com.vellavio.plugin.core.visualization._
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

object MonteCarloTest {
  /**
   * Created once, when the object is first used; both the input CSV and the run's output are
   * written under it.
   */
  val dir = Files.createTempDirectory("montecarlo")
  // Integer and long columns are numeric too, so the dialog lets them be fitted.
  val inputSchema = TabularSchema(Seq("a" -> "int", "b" -> "bigint", "c" -> "int", "d" -> "double")
    .map { case (name, typeName) => ColumnDef(name, ColumnType(typeName)) })

  // The dialog as the platform lays it out, with the user's choices set on it.
  def dialog(choices: (String, Any)*): OperatorDialog = {
    val dialog = new OperatorDialog
    new MonteCarloGUINode().onPlacement(dialog, new OperatorDataSourceManager, new OperatorSchemaManager)
    choices.foreach { case (id, value) => dialog.setValue(id, value) }
    dialog
  }

  /**
   * Picks a, b and c for the Gaussian, lognormal and Poisson fits, with indices matching their
   * positions in inputSchema; d is left out, and the null data report keeps its default.
   */
  lazy val params = dialog(
    COLUMNS_GAUSSIAN_KEY -> (Seq(0), Seq("a")),
    COLUMNS_LOGNORMAL_KEY -> (Seq(1), Seq("b")),
    COLUMNS_POISSON_KEY -> (Seq(2), Seq("c")),
    NUM_SAMPLES_KEY -> 50,
    OUTPUT_DIRECTORY_KEY -> dir.toString).toParameters

  lazy val spark = SparkSession.builder.master("local[1]").getOrCreate()

  // The last row's empty cell is null data.
  lazy val output = {
    // After the row with the empty cell is dropped, a holds 2, 4, 6 (mean 4, sample variance
    // (4+0+4)/2 = 4) and c holds 3, 5, 4 (mean 4), which the summary check below expects.
    val input = Files.write(dir.resolve("input.csv"), "a,b,c,d\n2,1,3,9\n4,2,5,9\n6,4,4,9\n,8,1,9\n".getBytes)
    new MonteCarloRuntime().onExecution(spark, HdfsTabularDataset(input.toString, inputSchema, Map.empty),
      params, new OperatorListener)
  }
}

class MonteCarloTest {
  import MonteCarloTest._

  @Test def signatureGivesTheMetadata(): Unit = {
    val metadata = new MonteCarloSignature().getMetadata
    assertEquals("Monte Carlo Simulation", metadata.name)
    assertEquals("Finance", metadata.category)
    assertTrue(metadata.helpURL.get.endsWith("/Monte+Carlo+Simulation"))
  }

  @Test def placementLaysOutTheDialog(): Unit = {
    val placed = dialog()
    for (id <- Seq(COLUMNS_GAUSSIAN_KEY, COLUMNS_LOGNORMAL_KEY, COLUMNS_POISSON_KEY, NULL_DATA_REPORT_KEY,
      OUTPUT_DIRECTORY_KEY, OUTPUT_NAME_KEY)) assertTrue(id, placed.values.contains(id))
    assertEquals(100, placed.values(NUM_SAMPLES_KEY))
    assertEquals("CSV", placed.values(STORAGE_FORMAT_KEY))
    assertThrows(classOf[IllegalArgumentException], () => placed.setValue(NUM_SAMPLES_KEY, 0))
  }

  @Test def designTimeSchemaNamesTheColumnsTheRunWrites(): Unit = {
    // Columns come out named column_distribution, and here the Gaussian one comes first even
    // though c lies after a in the input.
    val chosen = dialog(COLUMNS_GAUSSIAN_KEY -> (Seq(2), Seq("c")), COLUMNS_POISSON_KEY -> (Seq(0), Seq("a")))
    val columns = new MonteCarloGUINode().defineOutputSchemaColumns(inputSchema, chosen.toParameters)
    assertEquals(Seq(ColumnDef("c_gaussian", ColumnType.Double), ColumnDef("a_poisson", ColumnType.Double)), columns)
  }

  @Test def runtimeFitsDrawsAndWritesTheSamples(): Unit = {
    val written = spark.read.option("header", "true").option("inferSchema", "true").csv(output.path)
    assertEquals(Seq("a_gaussian", "b_lognormal", "c_poisson"), written.columns.toSeq)
    val rows = written.collect()
    assertEquals(50, rows.length)
    // Column 1 is b_lognormal, which must be positive; column 2 is c_poisson, which must be a
    // non-negative whole number.
    assertTrue(rows.forall(row => row.getDouble(1) > 0 && row.getDouble(2) >= 0 && row.getDouble(2) % 1 == 0))
    val summary = output.addendum.values.head.toString
    for (part <- Seq("1 rows with null data were removed", "Mean=4.0, Variance=4.0", "Lambda=4.0"))
      assertTrue(summary, summary.contains(part))
  }

  @Test def visualizationGivesOutputAndSummaryTabs(): Unit = {
    val visualModel = new MonteCarloGUINode().onOutputVisualization(params, output, new VisualModelFactory)
    val tabs = visualModel.asInstanceOf[CompositeVisualModel].models
    assertEquals(Seq("Output", "Summary"), tabs.map(_._1))
    assertEquals(TabularDatasetVisualModel(output), tabs(0)._2)
    assertEquals(HtmlVisualModel(output.addendum.values.head.toString), tabs(1)._2)
  }
}
