/*
 * Builds and styles JFreeChart charts for reports: pie and category line styling, one- and
 * two-needle dial gauges, and a combined carbon emission chart. getCarbonEmissionChart turns the
 * emission stats into several series on one XY plot: annual line series on a left axis, and a
 * monthly threshold line and monthly bars on a right axis. It then hands the chart to
 * customCarbonEmissionChart, which replaces the renderers by dataset index (0 annual lines, 1
 * monthly threshold, 2 bars) and rebuilds the legend. adjustAxisRange fixes an axis range whenever
 * its set of plotted values has fewer than two distinct entries.
 */
package com.intel.console.server.report.base;

import com.intel.console.server.bean.event.NotificationData;
import com.intel.console.server.bean.sustainability.CarbonEmissionStats;
import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.infrastructure.AppLogger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.GradientPaintTransformType;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.StandardGradientPaintTransformer;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;

public class ReportChart 
{
	
	/**
	 * Only sets a white plot background; the cast assumes the chart was built with a pie plot and
	 * throws ClassCastException otherwise.
	 */
	public static void customPieChart(JFreeChart chart)
	{
		PiePlot plot = (PiePlot) chart.getPlot();
				
		plot.setBackgroundPaint(java.awt.Color.WHITE);
	}
	
	/**
	 * Replaces the plot's renderer, so series 0 gets a thin blue line and any other series falls
	 * back to the new renderer's defaults; category labels are tilted 45 degrees up so long labels
	 * do not overlap.
	 */
	public static void customLineChart(JFreeChart chart)
	{
		CategoryPlot plot = chart.getCategoryPlot();
		LineAndShapeRenderer renderer = new LineAndShapeRenderer();
		renderer.setSeriesPaint(0, Color.BLUE);
		
		renderer.setSeriesStroke(0,new BasicStroke(1.0f));
		
		plot.setRenderer(renderer);
		plot.setBackgroundPaint(Color.WHITE);
		
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.BLACK);
		
		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.BLACK);
		
		plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
	}
	
	/**
	 * colorMap maps each series index of dataset 0 to the name of the series
	 * getCarbonEmissionChart put there; it needs keys 0 to size-1 with no gaps, because the loop
	 * reads them by index.
	 */
	public static void customCarbonEmissionChart(JFreeChart chart, HashMap<Integer, String>colorMap)
	{
		XYPlot plot = (XYPlot) chart.getPlot();
		
		// Annual line series: colour and stroke chosen by series key.
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		for (int i = 0; i < colorMap.size(); i ++)
		{
			if(colorMap.get(i).equalsIgnoreCase("seriesAnnualActual"))
			{
				// Annual actual is solid blue with the renderer's default stroke.
				renderer.setSeriesPaint(i, java.awt.Color.BLUE);
            }
			else if (colorMap.get(i).equalsIgnoreCase("seriesAnnualThread"))
			{
				renderer.setSeriesPaint(i, java.awt.Color.RED);
				// Threshold is drawn red with dashes 10 on and 10 off, 3 pixels wide.
				Stroke stroke = new BasicStroke(3F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10F, new float[] { 10F }, 0.0F);
				renderer.setSeriesStroke(i, stroke);
			}
			else
			{
				renderer.setSeriesPaint(i, java.awt.Color.BLUE);
				// Any other name, here an annual projection series, gets thinner blue 6/6 round
				// dashes so projections read as a continuation of the actual line.
				Stroke stroke = new BasicStroke(2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1F, new float[] { 6F, 6F }, 0.0F);
				renderer.setSeriesStroke(i, stroke);
			}
		}
		plot.setRenderer(0, renderer);
		
		//Monthly threshold line
		renderer = new XYLineAndShapeRenderer(true, false);
		// Dataset 1 holds only the monthly threshold series, so series 0 of this renderer is that
		// line; it replaces the plain renderer set in getCarbonEmissionChart.
		renderer.setSeriesPaint(0, java.awt.Color.YELLOW);
        Stroke stroke = new BasicStroke(3F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10F, new float[] { 10F }, 0.0F);
        renderer.setSeriesStroke(0, stroke);
        plot.setRenderer(1, renderer);
        
        //Bar chart for monthly emission.
        XYBarRenderer xybarrenderer = new XYBarRenderer(0.20000000000000001D);
        // The 0.2 margin trims a fifth off each bar's width; series 0 is the monthly actual series
        // and series 1 the monthly projection, present only when projections are included.
        xybarrenderer.setSeriesPaint(0, java.awt.Color.ORANGE);
        //Projection bars get a different color.
        xybarrenderer.setSeriesPaint(1, java.awt.Color.CYAN);
        plot.setRenderer(2, xybarrenderer);
        
        
		plot.setBackgroundPaint(Color.WHITE);		
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.BLACK);		
		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.BLACK);

        //Hide the next-year projection from the legend.
		LegendItemCollection legendItemsOld = plot.getLegendItems();
		// The legend items are read once, just above, so series added to the plot after this call
		// never reach the legend; the wrapper drops items whose description is the next-year
		// projection's series name while its line is still drawn.
		LegendItemSource source = new LegendItemSource() {
			@Override
			public LegendItemCollection getLegendItems()
			{			
				LegendItemCollection lic = new LegendItemCollection();
				int itemCount = legendItemsOld.getItemCount();								
				for (int i = 0; i < itemCount; i++)
				{
					LegendItem one = legendItemsOld.get(i);
					if (!one.getDescription().equals("Annual Projection Next Year"))
					{
						lic.add(one);								
					}
				}
				return lic;
			}
		};
				
		// The default legend is removed before the filtered one is added so only one legend shows,
		// placed below the plot.
		chart.removeLegend();
		chart.addLegend(new LegendTitle(source));
		chart.getLegend().setPosition(RectangleEdge.BOTTOM);
		chart.getLegend().getItemContainer().getBlocks();
	}
	
	/**
	 * Single-needle gauge: the scale runs from minValue to maxValue, starting at -120 degrees and
	 * sweeping 300 degrees clockwise, with a major tick every 10 units and 4 minor ticks between.
	 * For example min 0 and max 100 gives 11 major labels, and the pointer shows curValue from
	 * dataset 0.
	 */
	public static JFreeChart createDialChart(String title, String metricName, double minValue, double maxValue, double curValue) 
	{		
		DefaultValueDataset defaultvaluedataset = new DefaultValueDataset(curValue);
		DialPlot dialplot = new DialPlot();
		dialplot.setView(0.0D, 0.0D, 1.0D, 1D);
		dialplot.setDataset(0, defaultvaluedataset);
		
		StandardDialFrame standarddialframe = new StandardDialFrame();
		standarddialframe.setBackgroundPaint(Color.lightGray);
		standarddialframe.setForegroundPaint(Color.darkGray);
		dialplot.setDialFrame(standarddialframe);
		
		GradientPaint gradientpaint = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(170, 170, 220));
		DialBackground dialbackground = new DialBackground(gradientpaint);
		dialbackground.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
		
		dialplot.setBackground(dialbackground);
		DialTextAnnotation dialtextannotation = new DialTextAnnotation(metricName);
		dialtextannotation.setFont(new Font("Dialog", 1, 14));
		dialtextannotation.setRadius(0.7D);
		dialplot.addLayer(dialtextannotation);
		
		// The value readout for dataset 0 is added as a layer but then hidden, so the gauge shows
		// only the needle and the metric name.
		DialValueIndicator dialvalueindicator = new DialValueIndicator(0);
		dialvalueindicator.setFont(new Font("Dialog", 0, 10));
		dialvalueindicator.setOutlinePaint(Color.darkGray);
		dialvalueindicator.setRadius(0.6);
		dialvalueindicator.setAngle(-103D);
		dialplot.addLayer(dialvalueindicator);
		
		dialvalueindicator.setVisible(false);

		StandardDialScale standarddialscale = new StandardDialScale(minValue, maxValue, -120D, -300D, 10D, 4);
		
		standarddialscale.setTickRadius(0.88D);
		standarddialscale.setTickLabelOffset(0.14999999999999999D);
		standarddialscale.setTickLabelFont(new Font("Dialog", 0, 14));
		dialplot.addScale(0, standarddialscale);
		
		org.jfree.chart.plot.dial.DialPointer.Pointer pointer = new org.jfree.chart.plot.dial.DialPointer.Pointer(0);
		dialplot.addPointer(pointer);
		
		DialCap dialcap = new DialCap();
		dialcap.setRadius(0.10D);
		dialplot.setCap(dialcap);
		JFreeChart jfreechart = new JFreeChart(dialplot);
		jfreechart.setTitle(title);
		jfreechart.setBackgroundPaint(Color.white);		
		return jfreechart;
	}
	
	/**
	 * Two gauges on one dial: dataset 0 drives the outer scale and the main needle, and dataset 1
	 * drives the smaller red inner scale and a pin. Each has its own value readout, at -103 and
	 * -77 degrees, so the two boxes sit side by side rather than overlapping.
	 */
	public static JFreeChart createDialChartFor2DataSet(String title, String metricName, double minValue, double maxValue, double curValue, double minValue2, double maxValue2, double curValue2) 
	{
		DefaultValueDataset defaultvaluedataset = new DefaultValueDataset(curValue);
		DefaultValueDataset defaultvaluedataset2 = new DefaultValueDataset(curValue2);
		DialPlot dialplot = new DialPlot();
		dialplot.setView(0.0D, 0.0D, 1.0D, 1D);
		dialplot.setDataset(0, defaultvaluedataset);
		dialplot.setDataset(1, defaultvaluedataset2);
		
		
		StandardDialFrame standarddialframe = new StandardDialFrame();
		standarddialframe.setBackgroundPaint(Color.lightGray);
		standarddialframe.setForegroundPaint(Color.darkGray);
		dialplot.setDialFrame(standarddialframe);
		
		GradientPaint gradientpaint = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(170, 170, 220));
		DialBackground dialbackground = new DialBackground(gradientpaint);
		dialbackground.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
		
		dialplot.setBackground(dialbackground);
		DialTextAnnotation dialtextannotation = new DialTextAnnotation(metricName);
		dialtextannotation.setFont(new Font("Dialog", 1, 14));
		dialtextannotation.setRadius(0.7D);
		dialplot.addLayer(dialtextannotation);
		
		
		DialValueIndicator dialvalueindicator = new DialValueIndicator(0);
		dialvalueindicator.setFont(new Font("Dialog", 0, 10));
		dialvalueindicator.setOutlinePaint(Color.darkGray);
		dialvalueindicator.setRadius(0.6);
		dialvalueindicator.setAngle(-103D);
		dialplot.addLayer(dialvalueindicator);
		
		DialValueIndicator dialvalueindicator1 = new DialValueIndicator(1);
		dialvalueindicator1.setFont(new Font("Dialog", 0, 10));
		dialvalueindicator1.setOutlinePaint(Color.red);
		dialvalueindicator1.setRadius(0.6D);
		dialvalueindicator1.setAngle(-77D);
		dialplot.addLayer(dialvalueindicator1);
		
		StandardDialScale standarddialscale = new StandardDialScale(minValue, maxValue, -120D, -300D, 10D, 4);
		standarddialscale.setTickRadius(0.88D);
		standarddialscale.setTickLabelOffset(0.14999999999999999D);
		standarddialscale.setTickLabelFont(new Font("Dialog", 0, 14));
		dialplot.addScale(0, standarddialscale);
		
		StandardDialScale standarddialscale1 = new StandardDialScale(minValue2, maxValue2, -120D, -300D, 10D, 4);
		standarddialscale1.setTickRadius(0.5D);
		standarddialscale1.setTickLabelOffset(0.15D);
		standarddialscale1.setTickLabelFont(new Font("Dialog", 0, 10));
		standarddialscale1.setMajorTickPaint(Color.red);
		standarddialscale1.setMinorTickPaint(Color.red);
		dialplot.addScale(1, standarddialscale1);
		dialplot.mapDatasetToScale(1, 1); //Second dataset uses the inner scale.
		
		// Band from 90 to 100 in the inner scale's units; equal inner and outer radii of 0.59 draw
		// it as a thin arc just beyond the pin's 0.55 reach.
		StandardDialRange standarddialrange = new StandardDialRange(90D, 100D, java.awt.Color.blue);
		standarddialrange.setScaleIndex(1);
		standarddialrange.setInnerRadius(0.58999999999999997D);
		standarddialrange.setOuterRadius(0.58999999999999997D);
		dialplot.addLayer(standarddialrange);

	
		// The pin reads dataset 1; the main pointer is added after it, so it is drawn on top.
		DialPointer.Pin pin = new DialPointer.Pin(1);
		pin.setRadius(0.55D);
		dialplot.addPointer(pin);
		
		DialPointer.Pointer pointer = new DialPointer.Pointer(0);
		dialplot.addPointer(pointer);
		
		DialCap dialcap = new DialCap();
		dialcap.setRadius(0.10D);
		dialplot.setCap(dialcap);
		JFreeChart jfreechart = new JFreeChart(dialplot);
		jfreechart.setTitle(title);
		jfreechart.setBackgroundPaint(Color.white);		
		
		return jfreechart;
	}


	/**
	 * includePredict decides whether projection series are plotted and whether their values count
	 * when fixing axis ranges. With no stats, or empty annual or monthly arrays, the loop is
	 * skipped and the chart has empty datasets and default 0 to 10 axes.
	 */
	public static JFreeChart getCarbonEmissionChart(SustainabilityOverviewData overView, boolean includePredict)
	{	
		CarbonEmissionStats carbonStats = overView.getStats();
		// The starting date must be ISO yyyy-MM-dd or parse throws. It is read only when
		// carbonStats is not null.
		LocalDate startDate = carbonStats != null ? LocalDate.parse(carbonStats.getStartingDate()) : null;	
		
		// Every conversion below gets both unit and weightUnit, so all series share one display
		// unit, which also appears in the title.
		String weightUnit = DataAccessUtil.getWeightUnitConf();
		
		String unit = ReportUtil.getCarbonEmissionUnit(carbonStats != null ? carbonStats.getAnnualEmission() : null);
		

		double value = 0;
		
		// Annual and threshold points are y-intervals with low and high equal to the value, so
		// each plots as a plain line point at the middle of its month.
		final YIntervalSeries seriesAnnualActual = new YIntervalSeries("Annual Actual");
		final YIntervalSeries seriesAnnualProjection = new YIntervalSeries("Annual Projection");
		final YIntervalSeries seriesAnnualProjection2 = new YIntervalSeries("Annual Projection Next Year");
		final YIntervalSeries seriesAnnualThread = new YIntervalSeries("Annual Threshold");
		
		final YIntervalSeries seriesMonthlyThread = new YIntervalSeries("Monthly Threshold");

		final TimeSeries timeseriesReal = new TimeSeries("Monthly Actual");
		final TimeSeries timeseriesPredict = new TimeSeries("Monthly Projection");
		
		// Distinct values per axis, used only by adjustAxisRange to decide whether the axis needs
		// a fixed range; duplicates collapse.
		HashSet<Double> annualEmissionSet = new HashSet<Double>();
		HashSet<Double> monthEmissionSet = new HashSet<Double>();
		
		if(carbonStats != null && carbonStats.getAnnualEmission() != null && carbonStats.getAnnualEmission().length >0 && carbonStats.getMonthEmission() != null && carbonStats.getMonthEmission().length >0)		
		{
			long[] annualEmission = carbonStats.getAnnualEmission();
			long[] annualProjection = carbonStats.getAnnualProjection();
			long[] monthEmission = carbonStats.getMonthEmission();
			long[] monthProjection = carbonStats.getMonthProjection();			
			
			NotificationData thresholdAnnual = carbonStats.getThresholdAnnual();
			NotificationData thresholdMonth = carbonStats.getThresholdMonth();
			
			
			// The chart length follows the projection array when present, else the annual emission
			// array, with a floor of 12. A 24-entry projection gives 24 months; no projection and
			// 5 annual values give 12, the rest filled by zero monthly bars.
			int maxLen = annualProjection!=null?annualProjection.length:annualEmission.length;
			maxLen = maxLen > 12 ? maxLen:12; //Always chart at least 12 months.
			
			for(int i=0; i<maxLen; i++)
			{
				// Entry i belongs to the month i months after the starting date, so a November
				// start with i=2 maps to January of the following year.
				LocalDate now = startDate.plusMonths(i);
				
				if (monthEmission!=null && i<monthEmission.length && monthEmission[i]>=0) //Negative values are invalid data and are skipped.
				{
					value = ReportUtil.getValueFromG2Ton(monthEmission[i], unit,weightUnit); //The value is in grams.
					timeseriesReal.add(new Month(now.getMonthValue(), now.getYear()), value);
					monthEmissionSet.add(value);
				}
				else
				{
					// A missing or negative monthly value still adds a zero bar, so every charted
					// month has a bar.
					timeseriesReal.add(new Month(now.getMonthValue(), now.getYear()), 0.0);
					monthEmissionSet.add(new Double(0));
				}
				
				if(monthProjection!=null && i<monthProjection.length && monthProjection[i]>=0)
				{
					value = ReportUtil.getValueFromG2Ton(monthProjection[i], unit,weightUnit);
					timeseriesPredict.add(new Month(now.getMonthValue(), now.getYear()), value);
					if (includePredict)
					{
					  monthEmissionSet.add(value);
					}	
				}
		
				if (annualEmission!=null && i<annualEmission.length && annualEmission[i]>=0)
				{
					value = ReportUtil.getValueFromG2Ton(annualEmission[i], unit,weightUnit);
					seriesAnnualActual.add((new Month(now.getMonthValue(), now.getYear())).getMiddleMillisecond(), value, value, value);
					
					annualEmissionSet.add(value);
				}
				
				if (annualProjection!=null && i<annualProjection.length && annualProjection[i]>=0)
				{
					value = ReportUtil.getValueFromG2Ton(annualProjection[i], unit,weightUnit);
					// The split counts from the start, not the calendar year: entries 0 to 11 are
					// this year's projection, 12 and beyond the next year's, which is later hidden
					// from the legend.
					if (i < 12)
					{ //First 12 months: current year projection.
					    seriesAnnualProjection.add((new Month(now.getMonthValue(), now.getYear())).getMiddleMillisecond(), value, value, value);
					}
					else
					{ //Beyond 12 months: next year projection.
						seriesAnnualProjection2.add((new Month(now.getMonthValue(), now.getYear())).getMiddleMillisecond(), value, value, value);
					}
					
					if (includePredict)
					{
					   annualEmissionSet.add(value);
					}						
				}

				if (thresholdAnnual!=null && thresholdAnnual.getEventData() != null && thresholdAnnual.getEventData().getThreshold()>0)
				{
					// Thresholds go through a different converter than the gram-based values and
					// repeat the same value every month, drawing a flat line across the period.
					value = ReportUtil.getValueFromKGTon2Ton(thresholdAnnual.getEventData().getThreshold(), unit,weightUnit);
					seriesAnnualThread.add((new Month(now.getMonthValue(), now.getYear())).getMiddleMillisecond(), value, value, value);
					
					annualEmissionSet.add(value);
				}
				
				if (thresholdMonth!=null && thresholdMonth.getEventData() != null && thresholdMonth.getEventData().getThreshold()>0)
				{
					value = ReportUtil.getValueFromKGTon2Ton(thresholdMonth.getEventData().getThreshold(), unit,weightUnit);
					seriesMonthlyThread.add((new Month(now.getMonthValue(), now.getYear())).getMiddleMillisecond(), value, value, value);
					
					monthEmissionSet.add(value);
				}
			}
		}
		// i counts series added to the annual dataset, so colorMap keys equal their series
		// indices; customCarbonEmissionChart colours by this order: actual, threshold, projection,
		// next-year projection.
		int i = 0;
		HashMap<Integer, String>colorMap = new HashMap<Integer, String>();
		final YIntervalSeriesCollection datasetLineAnnual = new YIntervalSeriesCollection();
		
		if (!seriesAnnualActual.isEmpty())	
		{
			datasetLineAnnual.addSeries(seriesAnnualActual);
			colorMap.put(i,"seriesAnnualActual");
			i++;
		}
		
		if (!seriesAnnualThread.isEmpty())	
		{
			datasetLineAnnual.addSeries(seriesAnnualThread);
			colorMap.put(i,"seriesAnnualThread");
			i++;
		}
		
		if (includePredict && !seriesAnnualProjection.isEmpty())
		{
			datasetLineAnnual.addSeries(seriesAnnualProjection);
			colorMap.put(i,"seriesAnnualProjection");
			i++;
		}
		
		if (includePredict && !seriesAnnualProjection2.isEmpty())
		{
			datasetLineAnnual.addSeries(seriesAnnualProjection2);
			colorMap.put(i,"seriesAnnualProjection2");
			i++;
		}
	
		TimeSeriesCollection ret = new TimeSeriesCollection();	
		if (!timeseriesReal.isEmpty())	
		{
		    ret.addSeries(timeseriesReal);
        }
		if (includePredict && !timeseriesPredict.isEmpty())
		{
		    ret.addSeries(timeseriesPredict);
	    }
		final TimeSeriesCollection datasetBarCollection = ret;

		String title ="Carbon Emission ("+ unit + ")";
		
		// The annual dataset becomes dataset 0 on the left axis labelled Annual, with legend and
		// tooltips on and no URLs.
		final JFreeChart chart = ChartFactory.createTimeSeriesChart(title, "Month", "Annual", datasetLineAnnual, true, true, false);					
		final XYPlot xyplot = (XYPlot) chart.getPlot();
		final NumberAxis numberaxis = (NumberAxis) xyplot.getRangeAxis();
		
		// A 40% lower margin lifts the annual lines above the monthly bars; margins apply only
		// while auto-range is on, and adjustAxisRange turns it off when it sets a fixed range.
		numberaxis.setLowerMargin(0.40);
				
		adjustAxisRange(numberaxis,annualEmissionSet);
		
		// Pattern 00.00 pads to two integer digits and two decimals, so 3.5 shows as 03.50.
		DecimalFormat decimalformat = new DecimalFormat("00.00");
		numberaxis.setNumberFormatOverride(decimalformat);
		
		final NumberAxis axis = new NumberAxis("Monthly");
		axis.setNumberFormatOverride(decimalformat);
		// An upper margin of 1 adds the full data range again above the bars, keeping them in the
		// lower half of the plot.
		axis.setUpperMargin(1);

		adjustAxisRange(axis,monthEmissionSet);
		
		xyplot.setRangeAxis(1,axis);
		
        // The monthly threshold becomes dataset 1 on the right axis only when a threshold exists;
        // customCarbonEmissionChart sets renderer 1 either way.
        if (!seriesMonthlyThread.isEmpty())
        {
		   final YIntervalSeriesCollection datasetLineMonth = new YIntervalSeriesCollection();
		   datasetLineMonth.addSeries(seriesMonthlyThread);
		   xyplot.setDataset(1, datasetLineMonth);
		   xyplot.mapDatasetToRangeAxis(1, 1);
		   final XYLineAndShapeRenderer xylineandshaperenderer = new XYLineAndShapeRenderer(true, false);
		   xyplot.setRenderer(1, xylineandshaperenderer);
        }
		
		// Monthly bars are dataset 2 on the right axis, even when the collection is empty.
		xyplot.setDataset(2, datasetBarCollection);
		xyplot.mapDatasetToRangeAxis(2, 1);
		
		
		 //Bar chart for monthly emission.
        final XYBarRenderer xybarrenderer = new XYBarRenderer(0.2d);
        xyplot.setRenderer(2, xybarrenderer);		
		
		// Must run last: it replaces renderers 0 to 2 and captures the legend items, so every
		// dataset has to be in place first.
		ReportChart.customCarbonEmissionChart(chart, colorMap);
		return chart;
	}

	//If there is only one distinct value, range the axis from value * 0.5 to value * 1.5; with none, use a default range.
	public static void adjustAxisRange(NumberAxis numberaxis, HashSet<Double> sm) 
	{	
		adjustAxisRange(numberaxis, sm,true);
	}
	
	
	/**
	 * isGreaterThan0 only picks the empty-set default: 0 to 10 when true, -10 to 10 when false.
	 * Two or more distinct values leave the axis on auto-range.
	 */
	public static void adjustAxisRange(NumberAxis numberaxis, HashSet<Double> sm, boolean isGreaterThan0) 
	{
		if(sm.size()>1) return;
		
		if(sm.size() == 0)
		{
			if(isGreaterThan0)
			 numberaxis.setRange(0, 10);
			else
			 numberaxis.setRange(-10, 10);
		}
		else
		{
			try
			{
				// One value v gives v*0.5 to v*1.5, e.g. 4 gives 2 to 6. For 0 both ends are 0, so
				// max becomes min + 1 and the range is 0 to 1. For -4, max -6 is not above min -2,
				// so the range is -2 to -1.
				Double[] datas = sm.toArray(new Double[0]);
				double value = datas[0];
				
				double min = value*0.5;
				double max = value*1.5;
			
				max = max > min ? max : (min + 1);
			
				numberaxis.setRange(min, max);
			}
			catch(Throwable t)
			{
				// A failure is logged and the axis keeps its previous range.
				AppLogger.error("Failed to setRange for numberaxis with t="+t, t);
			}
		}
	}
}
