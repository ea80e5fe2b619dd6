/*
 * Feeds a list view with booking rows. update replaces the held list and signals a redraw, and
 * getView fills a recycled or newly built BookingTicketView with the booking at each position. The
 * list starts empty, so nothing shows until update is called.
 */
package ch.sbb.prail.bookings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.sbb.prail.backend.model.BookingResponse;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MyBookingsAdapter extends BaseAdapter {
	@RootContext Context context;
	private List<BookingResponse> bookings = new ArrayList<BookingResponse>();

	@Override public int getCount() {
		return bookings.size();
	}

	@Override public BookingResponse getItem(int position) {
		return bookings.get(position);
	}

	@Override public long getItemId(int position) {
		// A null entry gets id -1; otherwise the booking id is widened to long, e.g. 42 gives 42L.
		return (bookings.get(position) == null ? -1L : bookings.get(position).getBookingId().longValue());
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		BookingTicketView ticket;
		if (convertView == null) {
			ticket = BookingTicketView_.build(context);
		} else {
			// Recycled rows can be cast because getView only ever returns BookingTicketView
			// instances.
			ticket = (BookingTicketView) convertView;
		}
		ticket.bind(getItem(position));
		return ticket;
	}

	public void update(List<BookingResponse> bookings) {
		// The caller's list is held by reference, not copied.
		this.bookings = bookings;
		notifyDataSetChanged();
	}
}
