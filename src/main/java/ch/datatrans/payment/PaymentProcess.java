/*
 * Drives one payment through the states in PaymentProcessState, running the gateway work on a
 * single-thread executor. start() moves NOT_STARTED to STARTED and queues a StartTask. The task
 * classes in this package reach private fields and steps through the static helpers such as
 * processPaymentOf, sendRequestOf and setState. A card is turned into an alias, the alias is
 * authorized, and then either a post request goes to the subclass through sendRequestWith or a
 * ProcessTask is queued, after which processPayment finishes and records the result alias.
 * Subclass hooks are wrapped so their exceptions are logged, and the terminal transitions in
 * processPayment, cancel and handleError notify listeners and shut the executor down.
 */
package ch.datatrans.payment;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/**
 * Models the steps a payment transaction goes through when being processed. The abstract methods are hooks for subclasses.
 */
public abstract class PaymentProcess {
	public static int sequence;
	/**
	 * Built once when the class is initialized, so it is filled before any instance field
	 * initializer, such as endpoint, reads it; the indices used across the class refer into this
	 * array.
	 */
	private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };
	/**
	 * The error that ended the process
	 */
	private volatile Exception failure;
	/**
	 * Task run for completion
	 */
	private Runnable completionTask;
	/**
	 * Task run on start
	 */
	private Runnable startTask;
	/**
	 * Alias in use during authorization, set by authorizeWithCard, processPayment or
	 * setPendingAlias and copied into resultAlias on completion; volatile because the executor
	 * thread writes it while other threads may read it.
	 */
	private volatile AliasPaymentMethod pendingAlias;
	/**
	 * The selected payment method
	 */
	private PaymentMethod paymentMethod;
	/**
	 * Only the first value passed to initPaymentMethod is kept, but authorizeAlias overwrites it
	 * with the id from the gateway response.
	 */
	private volatile String aliasId;
	/**
	 * The payment of this process
	 */
	private Payment payment;
	private PaymentOptions options;
	private String processId;
	/**
	 * Built in the constructor; notifyGateway can later switch its mode.
	 */
	private PaymentGateway gateway;
	/**
	 * Executor to process asynchronous stuff
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile so getters can read it without the lock; start, cancel, the completion step and
	 * handleError test and set it inside synchronized blocks, while setState and resume do not
	 * lock.
	 */
	private volatile PaymentProcessState state;
	/**
	 * Can only be changed before start; tasks read it through isDeferred.
	 */
	private boolean deferred;
	/**
	 * Set once a post request has been sent
	 */
	private volatile boolean requestSent;
	/**
	 * The alias available after completion
	 */
	private volatile AliasPaymentMethod resultAlias;
	/**
	 * Clients can register to receive state changes.
	 */
	private CopyOnWriteArrayList<ProcessListener> listeners = new CopyOnWriteArrayList<ProcessListener>();
	/**
	 * Instance initializers run before the constructor body, so this is set by the time the
	 * constructor builds the gateway with it.
	 */
	private String endpoint = strings[10];

	/**
	 * Restores an encoded string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its index modulo 5, so applying
		// the function twice returns the input; the result is interned so equal constants share
		// one instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 103;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 89;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 13;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
		}
		return new String(chars).intern();
	}

	/**
	 * Called with true before gateway calls and false afterwards, always through updateAuthState,
	 * which logs anything it throws.
	 */
	protected abstract void onAuthState(boolean started);

	/**
	 * Reached through dispatchResult when a RetryableException ends a step: processPayment passes
	 * false, while authorizeWithCard and authorizeAlias pass true.
	 */
	protected abstract void onOutcome(boolean reliable);

	/**
	 * Receives hook exceptions that were swallowed and errors that arrive after the process has
	 * already ended.
	 */
	protected abstract void logError(String message, Throwable exception);

	/**
	 * Called after a successful processPayment, on cancel and on error.
	 */
	protected abstract void onFinalize();

	/**
	 * Called only from cancel, through startSafely, when a post request had been sent.
	 */
	protected abstract void onStart();

	protected abstract void onCancel();

	/**
	 * Gets the request plus the method's type code and label, or 0 and null when no method is set;
	 * anything it throws goes to handleError, which rejects checked exceptions other than
	 * SSLException with IllegalArgumentException.
	 */
	protected abstract void sendRequestWith(PostRequest request, int type, String typeLabel);

	protected Integer convertToInteger(String value) {
		return PaymentGateway.toInteger(value);
	}

	/**
	 * Creates a business exception with the given code.
	 */
	protected Exception createBusinessException(int err) {
		// The message comes from the constant table and the caller supplies the numeric code.
		return new BusinessException(strings[2], err);
	}

	/**
	 * Creates a retryable exception with the given message.
	 */
	protected Exception newException(String message) {
		return new RetryableException(message);
	}

	protected String encodeString(String string) {
		return PaymentGateway.encode(string);
	}

	/**
	 * Schedules the completion; only allowed in state BEFORE_COMPLETION.
	 * 
	 * @throws IllegalStateException
	 */
	public void beforeCompletion() throws IllegalStateException {
		// The state is read without the lock. The created QueryTask is stored in completionTask so
		// resume can submit it again while the state is IN_COMPLETION.
		if (state != PaymentProcessState.BEFORE_COMPLETION) {
			throw new IllegalStateException(strings[4]);
		}
		scheduleCompletion();
	}

	/**
	 * When successful, the state is set to STARTED.
	 * 
	 * @throws IllegalStateException
	 */
	public void start() throws IllegalStateException {
		// Testing and setting inside one synchronized block stops two concurrent calls from both
		// passing. Listeners are then notified outside the lock.
		synchronized (this) {
			if (state != PaymentProcessState.NOT_STARTED) {
				throw new IllegalStateException(strings[3]);
			}
			state = PaymentProcessState.STARTED;
		}
		notifyListeners();
		// Kept so resume can submit the same task again.
		startTask = new StartTask(this);
		executor.execute(startTask);
	}

	/**
	 * Completes the payment with the gateway. After completion, the executor is shut down.
	 */
	private void processPayment() {
		try {
			updateAuthState(true);
			// If an alias is already pending it is authorized directly; for a card alias a CVV is
			// added only when the selected method is a different object, and that method is cast
			// to PaymentMethodCreditCard.
			if (pendingAlias != null) {
				if (pendingAlias instanceof AliasPaymentMethodCreditCard) {
					String cvv = null;
					if (paymentMethod != pendingAlias) {
						cvv = ((PaymentMethodCreditCard) paymentMethod).getStringCVV();
					}
					gateway.authorize(options, aliasId, payment, pendingAlias, cvv);
				} else {
					gateway.authorize(options, aliasId, payment, pendingAlias, null);
				}
			} else {
				// Without a pending alias, the status is queried and an alias is derived. A
				// selected card alias is used as is. Otherwise an alias from the response is
				// wrapped only for the two method types tested here, and any other type leaves the
				// result alias null.
				AliasRequest req = gateway.queryStatus(options, payment.getStatusValue(), aliasId);
				if (paymentMethod instanceof AliasPaymentMethodCreditCard) {
					pendingAlias = (AliasPaymentMethodCreditCard) paymentMethod;
				} else if (req.getAlias() != null) {
					if (paymentMethod.getType() == PaymentMethodType.PAYPAL) {
						pendingAlias = new AliasPaymentMethod(PaymentMethodType.PAYPAL, req.getAlias());
					} else if (paymentMethod.getType() == PaymentMethodType.PFCARD) {
						pendingAlias = new AliasPaymentMethodPostFinanceCard(req.getAlias(), req.getAliasDetail());
					}
				}
			}
			updateAuthState(false);
			onFinalize();

			// Written before the volatile state write, so a thread that sees COMPLETED in
			// getResultAlias also sees this value.
			resultAlias = pendingAlias;
			synchronized (this) {
				// A cancel that won the race has already notified listeners and shut down, so this
				// step returns quietly.
				if (state == PaymentProcessState.CANCELED) {
					return;
				}
				state = PaymentProcessState.COMPLETED;
			}
			notifyListeners();
			executor.shutdownNow();
		} catch (BusinessException ex) {
			updateAuthState(false);
			handleError(ex);
		} catch (RetryableException ex) {
			updateAuthState(false);
			dispatchResult(false);
			return;
		} catch (RuntimeException e) {
			updateAuthState(false);
			handleError(e);
		}
	}

	/**
	 * Cancels the process. Throws if the process was not started; has no effect after a cancel or an error.
	 */
	public void cancel() throws IllegalStateException {
		// The lock makes this check-and-set atomic with respect to processPayment and handleError.
		// NOT_STARTED throws, while CANCELED and ERROR return without side effects.
		synchronized (this) {
			if (state == PaymentProcessState.NOT_STARTED) {
				throw new IllegalStateException(strings[17]);
			}
			if (state == PaymentProcessState.CANCELED) {
				return;
			}
			if (state == PaymentProcessState.ERROR) {
				return;
			}
			state = PaymentProcessState.CANCELED;
		}
		// When a post request is outstanding, onStart runs before the cancel hooks.
		if (requestSent) {
			startSafely();
		}
		updateAuthState(false);
		onCancel();
		onFinalize();
		notifyListeners();
		// shutdownNow interrupts a running task, and later execute calls, for example from resume,
		// are rejected with RejectedExecutionException.
		executor.shutdownNow();
	}

	private void scheduleCompletion() {
		completionTask = new QueryTask(this);
		executor.execute(completionTask);
	}

	public Exception getError() throws IllegalStateException {
		// failure is written before state inside the lock, so reading ERROR here guarantees the
		// matching exception is visible.
		if (state != PaymentProcessState.ERROR) {
			throw new IllegalStateException(strings[20]);
		}
		return failure;
	}

	public PaymentProcessState getState() {
		return state;
	}

	/**
	 * Add an listeners which will be notified on state transitions.
	 * 
	 * @param listener
	 */
	public void addListener(ProcessListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove an listeners.
	 * 
	 * @param listener
	 */
	public void removeListener(ProcessListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the alias once the process is completed.
	 */
	public AliasPaymentMethod getResultAlias() throws IllegalStateException {
		// The returned alias can be null when processing produced no alias.
		if (state != PaymentProcessState.COMPLETED) {
			throw new IllegalStateException(strings[16]);
		}
		return resultAlias;
	}

	/**
	 * Sets the alias id and, if none is set yet, the payment method, then schedules the request.
	 */
	protected void initPaymentMethod(String safeString, String method, String number, String expiry, Integer month, Integer year) {
		try {
			// Cleared before the next ProcessTask is queued, so a cancel in between does not call
			// onStart.
			requestSent = false;
			if (aliasId == null) {
				aliasId = safeString;
			}
			// A method given to the constructor takes precedence. An unknown method value leaves
			// the field null. A card alias is built only when both number and month are present;
			// otherwise a plain PaymentMethod with the flag false is created.
			if (paymentMethod == null) {
				PaymentMethodType meth = PaymentMethodType.fromValue(method);
				if (meth != null) {
					if (number == null || month == null) {
						paymentMethod = new PaymentMethod(meth, false);
					} else {
						paymentMethod = new AliasPaymentMethodCreditCard(meth, number, expiry, month, year, "");
					}
				}
			}
		} catch (IllegalArgumentException error) {
			throw error;
		}
		scheduleRequest();
	}

	protected abstract boolean isReady();

	/**
	 * Runs the task of the current state again.
	 */
	protected void resume() throws IllegalStateException {
		// Resubmits the stored task for the current state; any other state throws with the state
		// name appended to the message.
		if (state == PaymentProcessState.STARTED) {
			executor.execute(startTask);
		} else if (state == PaymentProcessState.IN_COMPLETION) {
			executor.execute(completionTask);
		} else {
			throw new IllegalStateException(strings[11] + state);
		}
	}

	/**
	 * Notify all the objects which registered to listener.
	 */
	private void notifyListeners() {
		// Iteration runs over a snapshot, so a listener may add or remove listeners from inside
		// its callback; callbacks run on whichever thread caused the transition.
		for (ProcessListener listener : listeners) {
			listener.onStateChanged(this);
		}
	}

	private void scheduleRequest() {
		executor.execute(new ProcessTask(this));
	}

	private void sendRequest(PostRequest req) {
		String typeLabel = null;
		int type = 0;
		try {
			if (paymentMethod != null) {
				type = paymentMethod.getType().getCode();
				typeLabel = paymentMethod.getType().getLabel();
			}
			sendRequestWith(req, type, typeLabel);
		} catch (Exception exception) {
			handleError(exception);
		}
	}

	/**
	 * @throws IllegalArgumentException
	 */
	public PaymentProcess(Payment payment) throws IllegalArgumentException {
		// createProcessId and isReady are subclass overrides called here, before the subclass
		// constructor body runs, so they must not depend on subclass fields.
		if (payment == null) {
			throw new IllegalArgumentException(strings[7]);
		}
		state = PaymentProcessState.NOT_STARTED;
		processId = createProcessId();
		// The stored payment is a clone, while the gateway id is read from the argument itself.
		this.payment = payment.clone();
		this.options = new PaymentOptions();
		gateway = new PaymentGateway(endpoint, payment.getGatewayId(), strings[9], isReady());

	}

	/**
	 * Creates a new process.
	 * 
	 * @param payment
	 * @throws IllegalArgumentException
	 */
	public PaymentProcess(Payment payment, PaymentMethod paymentMeth) throws IllegalArgumentException {
		this(payment);
		// The null method is rejected with the same message as a null payment.
		if (paymentMeth == null) {
			throw new IllegalArgumentException(strings[7]);
		}
		paymentMethod = paymentMeth.clone();
	}

	protected abstract String createProcessId();

	protected abstract void onFinish();

	protected String getDescription() {
		return strings[19];
	}

	protected String getName() {
		return strings[5];
	}

	/**
	 * These package-level static helpers let the task classes reach private state and steps; they
	 * take no lock and send no notifications of their own.
	 */
	static PaymentProcessState stateOf(PaymentProcess process) {
		return process.state;
	}

	static void scheduleCompletionOf(PaymentProcess process) {
		process.scheduleCompletion();
	}

	static void notifyListenersOf(PaymentProcess process) {
		process.notifyListeners();
	}

	static boolean isDeferred(PaymentProcess process) {
		return process.deferred;
	}

	static void scheduleRequestOf(PaymentProcess process) {
		process.scheduleRequest();
	}

	protected String getLabel() {
		return strings[15];
	}

	static void processPaymentOf(PaymentProcess process) {
		process.processPayment();
	}

	static void sendRequestOf(PaymentProcess process, PostRequest req) {
		process.sendRequest(req);
	}

	public void notifyGateway(boolean testing) {
		// The non-testing mode is the same constant the constructor passes to the gateway.
		gateway.setMode(testing ? strings[18] : strings[9]);
	}

	/**
	 * Retries on a retryable exception while the process is still running, otherwise handles the exception as an error.
	 * 
	 * @param exception
	 * @throws IllegalArgumentException
	 */
	protected void handleException(Exception exception) throws IllegalArgumentException {
		// Clears requestSent. A retryable error while the process is still live queues an
		// ErrorTask; in a terminal state it is only logged. The state check here is not locked.
		requestSent = false;
		if (exception instanceof RetryableException) {
			if (state != PaymentProcessState.ERROR && state != PaymentProcessState.CANCELED && state != PaymentProcessState.COMPLETED) {
				this.executor.execute(new ErrorTask(this));
			} else {
				logError(strings[0] + state + strings[1], exception);
			}
		} else {
			handleError(exception);
		}
	}

	/**
	 * Moves the process into the ERROR state unless it has already ended.
	 * 
	 * @param exception
	 * @throws IllegalArgumentException
	 */
	private void handleError(Exception exception) throws IllegalArgumentException {
		// Only BusinessException, RuntimeException and SSLException are accepted; any other
		// exception type makes this method throw IllegalArgumentException.
		boolean handle = exception instanceof BusinessException;
		if (!handle) {
			handle = exception instanceof RuntimeException || exception instanceof SSLException;
			if (!handle) {
				throw new IllegalArgumentException(strings[12]);
			}
		}
		synchronized (this) {
			// An error after the process has ended is logged, and no hooks run.
			if (state == PaymentProcessState.ERROR || state == PaymentProcessState.CANCELED || state == PaymentProcessState.COMPLETED) {
				handle = false;
				logError(strings[13] + state + strings[1], exception);
			} else {
				// Runtime exceptions that are not already TechnicalException are wrapped, so
				// getError returns a TechnicalException for them.
				if (exception instanceof RuntimeException && !(exception instanceof TechnicalException)) {
					exception = new TechnicalException(strings[14], exception);
				}
				this.failure = exception;
				state = PaymentProcessState.ERROR;
			}
		}
		// The hooks and notifications run outside the lock, once the state is ERROR.
		if (handle) {
			updateAuthState(false);
			onCancel();
			onFinalize();
			notifyListeners();
			executor.shutdownNow();
		}
	}

	static void dispatchResultOf(PaymentProcess process, boolean reliable) {
		process.dispatchResult(reliable);
	}

	static void updateAuthStateOf(PaymentProcess process, boolean started) {
		process.updateAuthState(started);
	}

	static void authorizeAliasOf(PaymentProcess process, Payment fromPayment, AliasPaymentMethodCreditCard aliasMethod) {
		process.authorizeAlias(fromPayment, aliasMethod);
	}

	static AliasPaymentMethod pendingAliasOf(PaymentProcess process) {
		return process.pendingAlias;
	}

	/**
	 * Returns its argument so a caller can assign and use the alias in one expression.
	 */
	static AliasPaymentMethod setPendingAlias(PaymentProcess process, AliasPaymentMethod alias) {
		process.pendingAlias = alias;
		return alias;
	}

	static void authorizeWithCardOf(PaymentProcess process, Payment fromPayment, PaymentMethodCreditCard sourceMethod) {
		process.authorizeWithCard(fromPayment, sourceMethod);
	}

	static boolean setRequestSent(PaymentProcess process, boolean sent) {
		process.requestSent = sent;
		return sent;
	}

	static PaymentGateway gatewayOf(PaymentProcess process) {
		return process.gateway;
	}

	static String processIdOf(PaymentProcess process) {
		return process.processId;
	}

	static PaymentOptions optionsOf(PaymentProcess process) {
		return process.options;
	}

	static Payment paymentOf(PaymentProcess process) {
		return process.payment;
	}

	static PaymentMethod paymentMethodOf(PaymentProcess process) {
		return process.paymentMethod;
	}

	/**
	 * Creates an alias for the card and authorizes the payment with it.
	 * 
	 * @param fromPayment
	 * @param sourceMethod
	 */
	private void authorizeWithCard(Payment fromPayment, PaymentMethodCreditCard sourceMethod) {
		try {
			updateAuthState(true);
			// The gateway's alias for the card number is wrapped by the card method and then
			// authorized. authorizeAlias catches its own exceptions, so failures inside it do not
			// reach the handlers below.
			pendingAlias = sourceMethod.createAlias(gateway.requestAlias(sourceMethod.getCardNumber()));
			authorizeAlias(fromPayment, (AliasPaymentMethodCreditCard) pendingAlias);
		} catch (BusinessException ex) {
			updateAuthState(false);
			handleError(ex);
		} catch (RetryableException ex) {
			updateAuthState(false);
			dispatchResult(true);
		} catch (RuntimeException e) {
			updateAuthState(false);
			handleError(e);
		}
	}

	public void setDeferred(boolean deferred) throws IllegalStateException {
		// Like start, this depends on NOT_STARTED, but the check is not locked.
		if (state != PaymentProcessState.NOT_STARTED) {
			throw new IllegalStateException(strings[8]);
		}
		this.deferred = deferred;
	}

	public PaymentOptions getOptions() {
		return options;
	}

	/**
	 * This wrapper, dispatchResult and startSafely log hook exceptions under the same message, so
	 * a failing hook never interrupts the process.
	 */
	private void updateAuthState(boolean started) {
		try {
			onAuthState(started);
		} catch (Exception exception) {
			logError(strings[6], exception);
		}
	}

	private void dispatchResult(boolean reliable) {
		try {
			onOutcome(reliable);
		} catch (Exception exception) {
			logError(strings[6], exception);
		}
	}

	private void startSafely() {
		try {
			onStart();
		} catch (Exception exception) {
			logError(strings[6], exception);
		}
	}

	/*
	 * Authorizes the payment with an alias
	 */
	private void authorizeAlias(Payment fromPayment, AliasPaymentMethodCreditCard paymentMeth) {
		try {
			updateAuthState(true);
			AuthResponse response = this.gateway.requestAuthorization(paymentMeth.getAlias(), fromPayment.getAuthorizationValue());
			// The gateway's alias id replaces the one taken from initPaymentMethod.
			this.aliasId = response.getAliasId();
			if (response.isPostRequired()) {
				PostRequest req = this.gateway.createPostRequest(fromPayment, paymentMeth, aliasId);
				// Set before the subclass gets the request, so a cancel that happens meanwhile
				// calls onStart.
				requestSent = true;
				sendRequest(req);
			} else {
				scheduleRequest();
			}
		} catch (BusinessException ex) {
			updateAuthState(false);
			handleError(ex);
		} catch (RetryableException ex) {
			updateAuthState(false);
			dispatchResult(true);
		} catch (RuntimeException e) {
			updateAuthState(false);
			handleError(e);
		}
	}

	/**
	 * Sets the state without the lock and without notifying listeners; callers use
	 * notifyListenersOf when listeners must hear of the change.
	 */
	static PaymentProcessState setState(PaymentProcess process, PaymentProcessState stateValue) {
		process.state = stateValue;
		return stateValue;
	}

}
