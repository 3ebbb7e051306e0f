/*
 * Handles login and registration: it checks form input, keeps the accepted credentials in fields,
 * then sends them through the REST client to create a session or a user. After a reply, the local
 * model is updated from the response and products and changes are fetched. The resulting
 * ServerIssues value becomes either a success event or a BaseLoginError posted to LiveData
 * observers. checkCredentials must run before createSession, and validateRegisterInfo before
 * createUser, because the network calls read the email, password and names those validators store.
 */
package com.alvafen.app.login

import android.content.Context
import android.text.TextUtils
import android.util.Patterns

import androidx.lifecycle.MutableLiveData

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsManager
import com.alvafen.app.AviOnSession
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.login.errors.LoginRegisterValidator
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.User
import com.alvafen.persistence.LocationsManager
import com.alvafen.persistence.UserManager
import com.alvafen.rest.CreateSession
import com.alvafen.rest.CreateSessionResponse
import com.alvafen.rest.CreateUser
import com.alvafen.rest.CreateUserResponse
import com.alvafen.rest.LoginInterceptor
import com.alvafen.rest.MyAuthInterceptor
import com.alvafen.rest.ResponseErrorHandler
import com.alvafen.rest.RestAPI
import com.alvafen.util.DateUtils
import com.google.common.collect.Maps

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.web.client.RestTemplate

/**
 * Injected bean whose fields are null until injection completes, which is why every use goes
 * through safe calls; afterInject then configures the shared RestTemplate.
 */
@EBean
open class LoginRegisterViewModel {
    
    companion object {
        /**
         * Minimum length used only by registration; checkCredentials accepts logins from 4
         * characters.
         */
        const val MIN_PASSWORD_LENGTH = 8
    }

    private val TAG = LoginRegisterViewModel::class.java.name
    
    @RestService
    @JvmField
    var myRestClient: RestAPI? = null

    @RootContext
    @JvmField
    var context: Context? = null

    @Bean
    @JvmField
    protected var locationsManager: LocationsManager? = null

    @Bean
    @JvmField
    protected var loginInterceptor: LoginInterceptor? = null

    @Bean
    @JvmField
    protected var aviOnNotificationsManager: AviOnNotificationsManager? = null

    @App
    @JvmField
    protected var aviOnApplication: AviOnApplication? = null
    
    private var view: LoginRegisterView? = null
    
    /**
     * Filled by checkCredentials and cleared at the start of each call; the view is only told that
     * validation failed, not which field.
     */
    private val loginErrors: MutableMap<LoginField, String> = Maps.newHashMap()
    
    private val registerErrors: MutableMap<RegisterField, String> = Maps.newHashMap()

    /**
     * Set only after validation passes, and read by createSession and createUser as the
     * credentials to send.
     */
    var email: String? = null
    private var password: String? = null
    private var firstName: String? = null
    private var lastName: String? = null

    private var marketingOptIn = false

    /**
     * Set when createSession starts and read by getLoginTimeSpent; it stays 0 until the first
     * session attempt.
     */
    private var loginStartTime: Long = 0
    

    /**
     * Keys of loginErrors; this class writes only EMAIL and PASSWORD.
     */
    enum class LoginField {
        EMAIL,
        PASSWORD,
        DIALOG,        
        NO_CONNECTION
    }
    
    enum class RegisterField {
        EMAIL,
        PASSWORD,
        FIRSTNAME,
        LASTNAME,
        DIALOG,
        NO_CONNECTION
    }

    /**
     * Receives true when the server flow ends with ServerIssues.NONE; failures go to
     * showLoginRegisterError instead.
     */
    val loginSucces = ActionLiveData<Boolean>()
    val registerSucces = ActionLiveData<Boolean>()
    /**
     * Carries the current error for observers, or null after resetError.
     */
    val showLoginRegisterError = MutableLiveData<BaseLoginError?>()


    @AfterInject
    protected fun afterInject() {
        // The error handler and interceptor changes apply to every request made through this
        // client's template.
        val restTemplate: RestTemplate? = myRestClient?.restTemplate
        restTemplate?.errorHandler = ResponseErrorHandler()
        // Replace the regular auth interceptor with the login one
        restTemplate?.interceptors?.let {
            // Removes only the first MyAuthInterceptor; breaking right after removeAt keeps the
            // loop from reading past the shortened list.
            for (i in 0 until it.size) {
                val interceptor = it[i]
                if (interceptor is MyAuthInterceptor) {
                    it.removeAt(i)
                    break
                }
            }
        }
        // Appended after the removal, so login requests use loginInterceptor in place of the
        // regular auth interceptor.
        restTemplate?.interceptors?.add(loginInterceptor)
    }
    
    fun checkCredentials(email: String, password: String): Boolean {

        // Both fields are checked and can both get an error. For example, password "" and email
        // "abc" record PASSWORD as required and EMAIL as invalid, and the method returns false.
        loginErrors.clear()

        // When context is null no checks run, the map stays empty and the credentials are
        // accepted.
        this.context?.also {
            if (TextUtils.isEmpty(password)) {
                loginErrors.put(LoginField.PASSWORD, it.getString(R.string.error_field_required))
            } else if (password.length < 4) {
                loginErrors.put(LoginField.PASSWORD, it.getString(R.string.error_invalid_password))
            }

            if (TextUtils.isEmpty(email)) {
                loginErrors.put(LoginField.EMAIL, it.getString(R.string.error_field_required))
            } else if (!email.contains("@")) {
                loginErrors.put(LoginField.EMAIL, it.getString(R.string.error_invalid_email))
            } 
        }

        // The fields are overwritten only on success, so a failed check keeps the previous
        // credentials.
        if (loginErrors.isEmpty()) {
            view?.onLoginStart()
            this.email = email
            this.password = password
            return true
        } else {
            view?.onLoginValidationError()
            return false
        }
    }


    fun createSession() {
        try {
            // Cleared in the finally block, so the flag is reset on success, on a reported issue
            // and on an exception.
            aviOnApplication?.setLoggingIn(true)
            loginStartTime = DateUtils.get().now().time

            val session = CreateSession ()
            AviOnLogger.d(TAG, "createSession(): " + email)
            session.email = email
            session.password = password
            // Log out locally before creating the new session
            AviOnSession().logoutLocal(true)

            val createSessionResponse: CreateSessionResponse? = myRestClient?.createSession(session)
            // Location data is purged before the model is rebuilt from the new session response.
            locationsManager?.purge()

            val user = AviOnApplication.getInstance().changesService.updateModel(createSessionResponse, session.email)

            val result = AviOnApplication.getInstance().changesService.getProductsAndChangesFromServer(user,true)
            // Any result other than NONE, including MORE_PAGES and UNAUTHORIZED, forgets the user;
            // those two then match the else branch and post no error.
            if (result != ServerIssues.NONE ) UserManager.forgetCurrentUser()
            AviOnLogger.d(TAG, "createSession(): ${result.name}")


            if(result !=null){
                when(result){
                    ServerIssues.PRODUCTS_ERROR -> {
                        context?.let {
                            showLoginRegisterError.postValue(
                                BaseLoginError(it.getString(LoginRegisterErrorCases.INVALID_PRODUCTS.errorDescription),
                                    LoginRegisterErrorCases.INVALID_PRODUCTS.errorCode))
                        }
                    }
                    ServerIssues.CHANGES_ERROR-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.INVALID_CHANGES.errorDescription),
                                LoginRegisterErrorCases.INVALID_CHANGES.errorCode))
                        } }
                    ServerIssues.NO_RESPONDING-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                                LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode))
                        }
                    }
                    // Rate limiting has no case of its own and is shown as an unknown issue.
                    ServerIssues.TOO_MANY_REQUEST-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                                LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode))
                        }
                    }
                    ServerIssues.GENERIC_ERROR-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                                LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode))
                        }
                    }
                    // postValue is used throughout, so these results can be delivered from a
                    // non-main thread.
                    ServerIssues.NONE ->{
                        //success
                        loginSucces.postValue(true)

                    }
                    else -> {}

                }
            }

        } catch (e: Exception) {
            // Exceptions from the request or the model update are turned into a login error by
            // LoginRegisterValidator; nothing is posted if context is null.
            this.context?.let {
               showLoginRegisterError.postValue(LoginRegisterValidator().getLoginError(e, it))
            }
        }finally {
            AviOnLogger.d(TAG, "createSession() finished ")
            aviOnApplication?.setLoggingIn(false)
        }

    }
    
    /**
     * Unlike createSession, this does not set the logging-in flag or log out locally, and it sends
     * the fields saved by validateRegisterInfo.
     */
    fun createUser() {
        try {

            val user: CreateUser = CreateUser()
            user.email = this.email
            user.password = this.password
            user.firstName = this.firstName
            user.lastName = this.lastName
            user.setMartketingOptIn(this.marketingOptIn)

            var createUserResponse: CreateUserResponse? = myRestClient?.createUser(user)
            locationsManager?.purge()
            // The model is built from the registration response, just as createSession builds it
            // from the session response.
            val user_ = AviOnApplication.getInstance().changesService.updateModel(createUserResponse,user.email)
            val result = AviOnApplication.getInstance().changesService.getProductsAndChangesFromServer(user_,true)

            // Each handled result returns early. Any other value (MORE_PAGES, UNAUTHORIZED,
            // TOO_MANY_REQUEST) falls through to forgetting the user, and an unknown issue is posted.
            if(result !=null){
                when(result){
                    ServerIssues.PRODUCTS_ERROR -> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.INVALID_PRODUCTS.errorDescription),
                                LoginRegisterErrorCases.INVALID_PRODUCTS.errorCode))
                        }
                        return
                    }
                    ServerIssues.CHANGES_ERROR-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.INVALID_CHANGES.errorDescription),
                                LoginRegisterErrorCases.INVALID_CHANGES.errorCode))
                        }
                        return
                    }
                    ServerIssues.NO_RESPONDING-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorDescription),
                                LoginRegisterErrorCases.SERVER_NOT_RESPONDING.errorCode))
                        }
                        return
                    }
                    ServerIssues.GENERIC_ERROR-> {
                        context?.let {
                            showLoginRegisterError.postValue( BaseLoginError(it.getString(LoginRegisterErrorCases.UNKNOWN_ISSUES.errorDescription),
                                LoginRegisterErrorCases.UNKNOWN_ISSUES.errorCode))
                        }
                        return
                    }
                    ServerIssues.NONE ->{
                        //success
                        registerSucces.postValue(true)
                        return

                    }
                    else -> {}

                }
            }
            UserManager.forgetCurrentUser()
            User.setCurrentUser(null)
            showLoginRegisterError(LoginRegisterErrorCases.UNKNOWN_ISSUES)

        } catch (e: Exception) {
            context?.let {
               // Uses the registration mapping of the validator rather than the login one.
               showLoginRegisterError.postValue(LoginRegisterValidator().getRegisterError(e, it))
            }
        }
    }

    /**
     * Returns the elapsed time as a decimal string, measured in the units of DateUtils'
     * now().time. Before createSession has run, loginStartTime is 0, so the result is the raw
     * current time. Any exception gives "-".
     */
    fun getLoginTimeSpent(): String {
        return try {
            val nowTime: Long = DateUtils.get().now().time
            (nowTime - loginStartTime).toString()
        } catch (e: Exception) {
            "-"
        }
        
    }
    
    fun registerPushNotifications() {
        aviOnNotificationsManager?.registerPushNotificationsToken()
    }

    /**
     * Clears both the persisted user and the in-memory current user.
     */
    fun removeUser() {
        UserManager.forgetCurrentUser()
        User.setCurrentUser(null)
    }

    fun resetError(){
        // Posting null lets observers clear a shown error; postValue is asynchronous, so the null
        // arrives after any value posted earlier.
        showLoginRegisterError.postValue(null)
    }

    fun setMarketingOptIn(marketingOptIn: Boolean) {
        this.marketingOptIn = marketingOptIn
    }

    fun setView(view: LoginRegisterView?) {
        this.view = view
    }

    /**
     * When e is given, its description is copied as an already-resolved string and error is
     * ignored. Otherwise error.errorDescription is resolved as a string resource, and nothing is
     * posted if context is null.
     */
    fun showLoginRegisterError(error: LoginRegisterErrorCases, e : BaseLoginError? = null) {
        when {
            (e != null) -> {
                showLoginRegisterError.postValue(BaseLoginError(e.errorDescription,e.errorCode))
            }
            else -> {
                context?.let {
                    showLoginRegisterError.postValue(BaseLoginError(it.getString(error.errorDescription), error.errorCode))
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which posts exactly one error.
     * The spaces check comes after the name checks, so "pass word1" with an empty first name
     * reports EMPTY_NAME. With names present it passes the length check (10 ≥ 8) and then fails
     * with SPACES_PASSWORD.
     */
    fun validateRegisterInfo(email: String, password: String, firstName: String?, lastName: String?): Boolean {

        var validationError = false

        // Unlike checkCredentials, a null context leaves validationError false, so the method
        // returns false and nothing is stored.
        this.context?.let {
            if (TextUtils.isEmpty(email)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_MAIL)
                return false
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showLoginRegisterError(LoginRegisterErrorCases.INVALID_MAIL)
                return false
            }

            if (TextUtils.isEmpty(password)) {
               showLoginRegisterError(LoginRegisterErrorCases.EMPTY_PASSWORD)
                return false
            } else if (password.length < MIN_PASSWORD_LENGTH) {
                showLoginRegisterError(LoginRegisterErrorCases.PASSWORD_LENGHT_ERROR)
                return false
            }

            if (TextUtils.isEmpty(firstName)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_NAME)
                return false
            }
            if (TextUtils.isEmpty(lastName)) {
                showLoginRegisterError(LoginRegisterErrorCases.EMPTY_LAST_NAME)
                return false
            }

            if (password.contains(" ")) {
                showLoginRegisterError(LoginRegisterErrorCases.SPACES_PASSWORD)
                return false
            }

            // The flag is true only when every check passed, and the return path below relies on
            // it.
            validationError = true
        }

        return if (validationError) {
            view?.onRegisterStart()
            this.email = email
            this.password = password
            this.firstName = firstName
            this.lastName = lastName
            true
        } else false
    }    
    
    
}
