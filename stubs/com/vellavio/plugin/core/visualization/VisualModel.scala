// Stand-in for the platform's plug-in SDK: visual models; the platform's renderer is not here.
package com.vellavio.plugin.core.visualization

import com.vellavio.plugin.core.io.HdfsTabularDataset

trait VisualModel

class CompositeVisualModel extends VisualModel {
  // (tab name, model), in the order the tabs were added
  val models = scala.collection.mutable.ArrayBuffer[(String, VisualModel)]()

  def addVisualModel(name: String, model: VisualModel): Unit = models += name -> model
}

case class HtmlVisualModel(html: String) extends VisualModel

case class TabularDatasetVisualModel(dataset: HdfsTabularDataset) extends VisualModel

class VisualModelFactory {
  def createTabularDatasetVisualization(dataset: HdfsTabularDataset): VisualModel = TabularDatasetVisualModel(dataset)
}
