package com.melsanex.common.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.geometry.Rectangle2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Reading the XML settings of older versions: parsing, child elements, text and attributes. */
public class XmlUtil {

  /** Parses the XML text; a DOCTYPE is not followed, so no outside file is read. */
  public static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setExpandEntityReferences(false);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder b = f.newDocumentBuilder();
    return b.parse(new InputSource(new StringReader(xml)));
  }

  /** The root element of the XML text, or null when the text is empty or not XML. */
  public static Element parseXml(String xml) {
    if (xml == null || xml.trim().isEmpty()) return null;
    try {
      return parse(xml).getDocumentElement();
    }
    catch (Exception e) {
      return null;
    }
  }

  /** The first child element with the tag name, or null. */
  public static Element getChild(String name, Element parent) {
    if (parent == null) return null;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(((Element) n).getTagName())) return (Element) n;
    return null;
  }

  /** The child elements with the tag name, in document order; never null. */
  public static List<Element> getChildren(String name, Element parent) {
    List<Element> list = new ArrayList<>();
    if (parent == null) return list;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(((Element) n).getTagName())) list.add((Element) n);
    return list;
  }

  /** The element's text, trimmed, or null for a null element. */
  public static String getText(Element el) {
    return el == null ? null : el.getTextContent().trim();
  }

  /** The text of the first child element with the tag name, or null when there is none. */
  public static String getChildText(String name, Element parent) {
    return getText(getChild(name, parent));
  }

  /** The attribute, or else the child element, of that name; null when neither is there. */
  private static String read(String name, Element el) {
    if (el == null) return null;
    if (el.hasAttribute(name)) return el.getAttribute(name);
    return getChildText(name, el);
  }

  public static boolean readBoolean(String name, Element el) {
    String s = read(name, el);
    return s != null && s.trim().equalsIgnoreCase("true");
  }

  public static int readInt(String name, Element el) {
    String s = read(name, el);
    try {
      return s == null ? 0 : Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * The child element's "x", "y", "width" and "height" attributes as a rectangle, or null when the
   * element is missing or has no size.
   */
  public static Rectangle2D readBounds(String name, Element parent) {
    Element el = getChild(name, parent);
    if (el == null) return null;
    double w = number(el.getAttribute("width")), h = number(el.getAttribute("height"));
    if (w <= 0 || h <= 0) return null;
    return new Rectangle2D(number(el.getAttribute("x")), number(el.getAttribute("y")), w, h);
  }

  private static double number(String s) {
    try {
      return s == null || s.isEmpty() ? 0 : Double.parseDouble(s.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The text with the XML special characters written as entities. */
  public static String escape(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
