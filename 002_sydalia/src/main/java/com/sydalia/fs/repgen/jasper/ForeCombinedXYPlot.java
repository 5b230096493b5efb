/*
 * Merges the legend items of every subplot of a domain-combined XY plot into one legend. It orders
 * the items by shape height, tallest first, and drops items that match in fill paint and label.
 * Both the ordering and the de-duplication come from a TreeSet of wrappers whose compareTo treats
 * matching items as equal.
 */
package com.sydalia.fs.repgen.jasper;

import java.util.Iterator;
import java.util.TreeSet;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;

public class ForeCombinedXYPlot extends CombinedDomainXYPlot {

    public ForeCombinedXYPlot(ValueAxis domainAxis){
        super(domainAxis) ;
    }
    public LegendItemCollection getLegendItems() {
        LegendItemCollection result = new LegendItemCollection();
        if (getSubplots() != null) {
            Iterator<?> iterator = getSubplots().iterator();
            while (iterator.hasNext()) {
                // Each subplot is cast to XYPlot, so a subplot of any other type throws
                // ClassCastException.
                XYPlot plot = (XYPlot) iterator.next();
                LegendItemCollection more = plot.getLegendItems();
                result.addAll(more);

            }
        }
        return arangeItems(result);
    }
    protected LegendItemCollection  arangeItems(LegendItemCollection disordered){
       //orders the legend items by height (tallest first)
       //and discards duplicate items (items having the same color and label)
       TreeSet<LegendItemWrapper> sortedSet = new TreeSet<LegendItemWrapper>();
       Iterator<?>i=disordered.iterator() ;
       while ( i.hasNext() ){
           sortedSet.add( new LegendItemWrapper( (LegendItem)i.next() ) ) ;
       }
       LegendItemCollection arranged = new LegendItemCollection() ;
       Iterator<LegendItemWrapper> i1=sortedSet.iterator() ;
       while( i1.hasNext() ){
           LegendItemWrapper cItem = i1.next() ;
           arranged.add( cItem.getLegendItem() ) ;
       }
       return arranged ;
    }
    static class LegendItemWrapper implements Comparable<Object> {
       private LegendItem m_item ;
       LegendItemWrapper( LegendItem item ){m_item = item;}
       /**
        * The TreeSet never calls this; it orders and de-duplicates through compareTo alone.
        */
       public int hashCode( ){
           StringBuffer t = new StringBuffer() ;
           t.append( m_item.getFillPaint().hashCode()) ;t.append(" " );
           t.append(m_item.getLabel()) ;t.append(" ") ;
           t.append(m_item.getShape().getBounds().getHeight() ) ;
           return t.toString().hashCode() ;
       }
       public int compareTo( Object o2 ){
           LegendItem i1 = m_item ;
           LegendItem i2 = ( (LegendItemWrapper)o2 ).getLegendItem() ;
           double h1 = i1.getShape().getBounds().getHeight() ;
           double h2 = i2.getShape().getBounds().getHeight() ;
           // Duplicates are tested before heights. A repeated colour and label returns 0, so the
           // TreeSet discards the later item that compares equal.
           if( consideredDuplicates(i1,i2) ){ return 0 ;}
           if( h1 > h2 ) return -1 ;
           if( h1 < h2 ) return 1 ;
           // Equal heights never return 0, so distinct items of the same height are all kept. Each
           // new item is placed after the existing items of that height.
           return 1 ;
       }
       public boolean equals( Object obj){
           return (compareTo( obj ) == 0) ;
       }
       LegendItem getLegendItem( ){
           return m_item ;
       }
       boolean consideredDuplicates( LegendItem i1, LegendItem i2 ){
           return (i1.getFillPaint().equals(i2.getFillPaint() ) &&
                   i1.getLabel().equals(i2.getLabel()) ) ;
       }
    }
}
