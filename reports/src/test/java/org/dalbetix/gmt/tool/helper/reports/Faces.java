package org.dalbetix.gmt.tool.helper.reports;

import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.faces.context.FacesContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes a FacesContext current, as the FacesServlet does for a request: its EL finds the two
 * report beans by name, and the body of its response is kept for the test to read.
 */
abstract class Faces extends FacesContext {

	static ByteArrayOutputStream request(LinksReportBean links, RatingsReportBean ratings) throws IOException {
		FacesContext context = mock(FacesContext.class, RETURNS_DEEP_STUBS);
		when(context.getApplication().createValueBinding("#{LinksReportBean}").getValue(context)).thenReturn(links);
		when(context.getApplication().createValueBinding("#{RatingsReportBean}").getValue(context)).thenReturn(ratings);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		when(context.getExternalContext().getResponse()).thenReturn(response);
		when(context.getExternalContext().getApplicationMap()).thenReturn(new HashMap<String, Object>());
		setCurrentInstance(context);
		return body;
	}
}
