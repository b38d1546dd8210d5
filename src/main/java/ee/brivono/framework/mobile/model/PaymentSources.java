/*
 * Collects the payment sources of a session from source elements. delegateStart records each id,
 * method and status, and delegateText appends the element text to that source's label, so the id,
 * method and label vectors stay index-aligned. Active sources go into activeSources, and those of
 * them without auto "1" also into manualSources. systemName keeps the system shared by all
 * sources, or null once they differ.
 */
package ee.brivono.framework.mobile.model;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaymentSources
  extends ResponseParser
{
  private Vector sourceLabels = new Vector();
  private Vector sourceIds = new Vector();
  private Vector sourceMethods = new Vector();
  public String systemName;
  public String systemId = null;
  public Hashtable activeSources = new Hashtable();
  public Hashtable manualSources = new Hashtable();
  public boolean hasActiveSource = false;

  @Override
  public boolean delegateStart(String name, Attributes attrs)
    throws SAXException
  {
    if (!super.delegateStart(name, attrs))
    {
      return false;
    }

    if ("source".equals(name))
    {
      String id = attrs.getValue("id");
      this.sourceIds.addElement(id);

      String method = attrs.getValue("method");
      this.sourceMethods.addElement(null != method ? method : "");

      // The label starts as the method and a space, and delegateText adds the element text; e.g.
      // method "card" and text "1234" give "card 1234".
      this.sourceLabels.addElement((null != method ? method : "") + " ");
      
      String status = attrs.getValue("status");
      if ("active".equals(status))
      {
        // Hashtable rejects null keys, so an active source needs an id attribute.
        this.activeSources.put(id, id);
        if (!"1".equals(attrs.getValue("auto")))
        {
          this.manualSources.put(id, id);
        }
      }
      
      if (("active".equals(status)) || ("pending".equals(status)))
      {
        this.hasActiveSource = true;
      }
      
      String system = attrs.getValue("system");
      
      if (null != system)
      {
        // The label vector already holds this source, so size 1 means the first one. E.g. systems
        // X, X keep X; X, Y set systemName to null while systemId stays X; a source without a
        // system clears it as well.
        if (this.sourceLabels.size() == 1)
        {
          this.systemId = system;
          this.systemName = system;
        }
        //subsequent systems differ
        else if ((this.systemName != null) && (!this.systemName.equals(system)))
        {
          this.systemName = null;
        }
      }
      else
      {
        this.systemName = null;
      }
    }

    return true;
  }

  public Vector fetchRatingUrl()
  {
    return this.sourceIds;
  }

  public Vector getSourceMethods()
  {
    return this.sourceMethods;
  }

  public boolean hasSingleSource()
  {
    // Counts all sources, active or not.
    return (this.sourceIds != null) && (this.sourceIds.size() == 1);
  }

  @Override
  public boolean delegateText(String name, String text)
    throws SAXException
  {
    if (!super.delegateText(name, text))
    {
      return false;
    }

    if ("source".equals(this.currentElement))
    {
      String label = (String) this.sourceLabels.elementAt(this.sourceLabels.size() - 1) + text;
      this.sourceLabels.setElementAt(label, this.sourceLabels.size() - 1);
    }

    return true;
  }

  /**
   * Labels of all sources, index-aligned with the ids of fetchRatingUrl().
   */
  public Vector getSourceNames()
  {
    return this.sourceLabels;
  }

  public Vector getSourceLabels()
  {
    Vector labels = new Vector();
    // Keeps document order and drops inactive sources, so its positions match the index
    // getActiveSourceId takes.
    for (int i = 0; i < this.sourceIds.size(); i++)
    {
      Object id = this.sourceIds.elementAt(i);
      if (this.activeSources.containsKey(id))
      {
        labels.addElement(this.sourceLabels.elementAt(i));
      }
    }

    return labels;
  }

  public String getActiveSourceId(int index)
  {
    // Counts only active sources; e.g. ids a, b, c with a and c active give a for 0, c for 1 and
    // null for 2.
    int activeSourceCounter = -1;
    for (int i = 0; i < this.sourceIds.size(); i++)
    {
      String sourceId = (String) this.sourceIds.elementAt(i);
      if (this.activeSources.containsKey(sourceId))
      {
        activeSourceCounter++;
      }

      if (activeSourceCounter == index)
      {
        return sourceId;
      }
    }

    return null;
  }
}
