package com.elnorex.create;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the directions service for a route between two coordinates and reads the path out of its
 * XML answer.
 */
public class GMapV2Direction {

	/**
	 * @param mode the travel mode, e.g. "walking"
	 * @return the parsed answer; an answer whose status is not OK throws
	 */
	public Document getDocument(LatLng start, LatLng end, String mode) throws Exception {
		String url = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude + "&mode=" + mode;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			String status = doc.getElementsByTagName("status").item(0).getTextContent();
			if (!status.equals("OK")) {
				throw new IOException("Directions status " + status);
			}
			return doc;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The start of every step, then the end of the last step.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(getLocation(step, "start_location"));
			if (i == steps.getLength() - 1) {
				points.add(getLocation(step, "end_location"));
			}
		}
		return points;
	}

	private LatLng getLocation(Element step, String name) {
		Element location = (Element) step.getElementsByTagName(name).item(0);
		double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent());
		double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent());
		return new LatLng(lat, lng);
	}
}
