package jp.co.prirevia.primebook;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;

/**
 * Wrapper class to handle Flurry analytics.
 */
public class Flurry {
	/**
	 * API key that initSession passes to FlurryAgent.init.
	 */
	public static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

	private static final String BOOK_VIEWED_EVENT = "Book dialog viewed";
	private static final String BOOK_BUY_ABORT_EVENT = "Abort to buy a book";
	private static final String BOOK_SHARE_EVENT = "Book Shared";
	
	private static final String BOOK_BUY_EVENT = "Book buy dialog";
	private static final String BOOK_BOUGHT_EVENT = "Book bought";
	private static final String BOOK_DELETE_EVENT = "Book Deleted";
	private static final String BOOK_FAILED_DELETE_EVENT = "Incomplete Book Deleted";
	private static final String BOOK_FINISHED_EVENT = "Book Finished";
	private static final String BOOK_DOWNLOAD_EVENT = "Book Download";
	private static final String BOOK_OPEN_FILTER_DIALOG_EVENT = "Book store filter dialog opened";
	private static final String BOOK_STORE_FILTER_CHANGE_EVENT = "Book store filter changed";
	private static final String BOOK_READ_EVENT = "Book Read";
	private static final String COMPLETE_ENV_TEST_EVENT = "Completed Env Test";
	private static final String DELETE_CHILD_EVENT = "Deleted Child";
	private static final String CREATE_CHILD_EVENT = "Created Child";
	private static final String MI_SHARE_EVENT = "Mi Chart Shared";
	
	/**
	 * Throwing here stops even reflective instantiation. Every member is static, so the class is
	 * only used through its methods.
	 */
	private Flurry() {
		throw new RuntimeException(
				"Flurry class cannot be initialized");
	}
	
	/**
	 * Logs a book bought event.
	 * @param productId The product id for the book.
	 */
	public static void bookBoughtEvent(String productId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", productId);
		FlurryAgent.logEvent(BOOK_BOUGHT_EVENT, params);
	}
	
	/**
	 * Logs buy a book event.
	 * @param productId The product id for the book.
	 */
	public static void bookBuyEvent(String productId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", productId);
		FlurryAgent.logEvent(BOOK_BUY_EVENT, params);
	}
	
	/**
	 * Logs impression of book dialog.
	 * @param productId The product id for the book.
	 * @param position The position of the book inside the download list.
	 */
	public static void bookDialogViewedEvent(String productId, int position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("bookId", productId);
		// The language comes from the default locale at the moment of the call, not from the
		// child's settings.
		params.put("System Language", Locale.getDefault().getLanguage());
		params.put("Position in list", String.valueOf(position));
		
		FlurryAgent.logEvent(BOOK_VIEWED_EVENT, params);
	}
	
	/**
	 * Logs aborting to buy a book.
	 * @param productId The product id for the book.
	 * @param reason The abort reason.
	 */
	public static void bookBuyAbortEvent(String productId, int reason) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("reason", String.valueOf(reason));
		params.put("bookId", productId);
		
		FlurryAgent.logEvent(BOOK_BUY_ABORT_EVENT, params);
	}
	
	/**
	 * Logs sharing a book.
	 * @param context The application context.
	 * @param productId The book id for the shared book.
	 */
	public static void shareBookEvent(Context context, long productId) {		
		Map<String, String> params = BookModel.getBookDetails(context,
				productId);
		
		FlurryAgent.logEvent(BOOK_SHARE_EVENT, params);
	}
	
	/**
	 * Method to initialize flurry session.
	 * @param context The context for the flurry session.
	 */
	public static void initSession(Context context) {
		FlurryAgent.setVersionName("0.1.0 Alpha");
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setReportLocation(true);
		// The version name, event logging and location reporting are set before init so they apply
		// to this session. init must run before onStartSession.
		FlurryAgent.init(context, FLURRY_API_KEY);
		FlurryAgent.onStartSession(context);
	}
	
	/**
	 * Method to close a flurry session.
	 * @param context The context for the flurry session.
	 */
	public static void closeSession(Context context) {		
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * Logs a closed book.
	 */
	public static void closeBookEvent() {
		// This ends the timed event that openBookEvent starts. Both calls must use the same event
		// name or the duration is never closed.
		FlurryAgent.endTimedEvent(BOOK_READ_EVENT);
	}
	
	/**
	 * Logs an open book.
	 * @param context The application context.
	 * @param childId The child id reading.
	 * @param bookId The book id for read book.
	 */
	public static void openBookEvent(Context context, long childId, long bookId) {
		// Demographics are set before the event is logged so the event carries this child's user
		// id, age and gender.
		setDemographic(context, childId);
		
		Map<String, String> params = BookModel.getBookDetails(context,
				bookId);
		
		// Passing true makes this a timed event, which stays open until closeBookEvent ends it.
		FlurryAgent.logEvent(BOOK_READ_EVENT, params, true);
	}
	
	/**
	 * Logs filter dialog open event.
	 */
	public static void openFilterDialogEvent() {
		FlurryAgent.logEvent(BOOK_OPEN_FILTER_DIALOG_EVENT);
	}
	
	/**
	 * Logs the filter change event.
	 */
	public static void filterChangeEvent(Map<String, String> options) {
		Map<String, String> params = new HashMap<String, String>();
		// The caller's options are copied into a new map, so FlurryAgent receives a separate map
		// from the one the caller holds.
		params.putAll(options);
		FlurryAgent.logEvent(BOOK_STORE_FILTER_CHANGE_EVENT, params);
	}

	/**
	 * Logs that this book was just completed.
	 * @param context The application context.
	 * @param childId The child id reading.
	 * @param bookId The book id completed.
	 */
	public static void finishedBookEvent(Context context, long childId,
			long bookId) {
		setDemographic(context, childId);
		
		Map<String, String> params = BookModel.getBookDetails(context,
				bookId);
		
		FlurryAgent.logEvent(BOOK_FINISHED_EVENT, params);
	}

	/** 
	 * Sets the demographic info (name, age and gender) of a child.
	 * @param context The application context.
	 * @param childId The child to check.
	 */
	private static void setDemographic(Context context, long childId) {
		String childName = ChildModel.getName(context, childId);
		int age = ChildModel.getAge(context, childId);
		// A true getGender result maps to 0 and false maps to 1. The value is cast to byte for
		// setGender.
		int gender = 1;
		
		if (ChildModel.getGender(context, childId)) {
			gender = 0;
		}

		FlurryAgent.setUserId(childName);
		FlurryAgent.setAge(age);
		FlurryAgent.setGender((byte) gender);
	}
	
	/**
	 * Logs download book event.
	 * @param productId The bookstore id for the product;
	 * @param bookTitle The humanreadable book title.
	 */
	public static void downloadBookEvent(String productId, String bookTitle) {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("Title", bookTitle);
		params.put("Book ID", productId);
		
		FlurryAgent.logEvent(BOOK_DOWNLOAD_EVENT, params);
	}

	/**
	 * Logs creating a user event.
	 */
	public static void createChildEvent() {
		FlurryAgent.logEvent(CREATE_CHILD_EVENT);
	}
	
	/**
	 * Logs deleting a user event.
	 */
	public static void deleteChildEvent() {
		FlurryAgent.logEvent(DELETE_CHILD_EVENT);
	}

	/**
	 * Logs completing the environment test event.
	 */
	public static void completedEnvTestEvent() {
		FlurryAgent.logEvent(COMPLETE_ENV_TEST_EVENT);
	}

	/**
	 * Logs deleting a book event.
	 * @param bookId The book id deleted.
	 */
	public static void deleteBookEvent(Context context, long bookId) {	
		// A book with zero or fewer languages gets its own event that carries only the id, not the
		// details from BookModel.
		if (LanguageUtilities.getLanguageCountForBook(bookId, context) <= 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("Book ID", String.valueOf(bookId));
			FlurryAgent.logEvent(BOOK_FAILED_DELETE_EVENT, params);
		} else {
			Map<String, String> params = BookModel.getBookDetails(context,
					bookId);
			FlurryAgent.logEvent(BOOK_DELETE_EVENT, params);
		}
	}

	/**
	 * Logs a the event when some one shares a Mi with somebody else.
	 * @param context The application context.
	 * @param childId The ChildModel._ID of the ChildModel.
	 */
	public static void shareMiEvent(Context context, long childId) {
		setDemographic(context, childId);
		
		FlurryAgent.logEvent(MI_SHARE_EVENT);
	}
}
