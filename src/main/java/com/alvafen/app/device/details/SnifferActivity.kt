/*
 * Shows a live log of the BLE data events that concern one item of the current location, and can
 * ping those devices or mail the log. After injection it gathers the device IDs tied to the item
 * into listenIdsCollection. These are the item itself, a group's devices, a scene's members, or
 * for a controller everything its operable item and actions reach. Incoming events whose target is
 * in that set are appended to latestBleData and posted to a LiveData. Its observer feeds
 * SnifferListAdapter, scrolls the list and toggles the empty label. The two top-level functions
 * turn an event's bytes into HTML for the mailed log.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.ble.response.EmptyMessageResponse
import com.alvafen.app.device.list.DividerItemDecoration
import com.alvafen.app.device.list.LinearLayoutManagerWithSmoothScroller
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.Group
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.Location
import com.alvafen.domain.Scene
import com.alvafen.domain.User
import com.alvafen.util.DateUtils
import com.google.common.base.Optional
import com.google.common.collect.Sets
import com.google.common.collect.Lists

/**
 * Renders each byte as two uppercase hex digits followed by a colon. The first two bytes share one
 * font span and every later byte gets its own span. Needs at least two bytes, since indexes 0 and
 * 1 are read directly.
 */
fun enhanceBleDataToPrettyFormat(bleData: ByteArray): String {

    val dataHeader= "<font color='#EEDD11'>${String.format("%02X:",bleData[0])}${String.format("%02X:",bleData[1])}</font>"
    var enhancedData = bleData.drop(2).fold(dataHeader, { acc, byte: Byte ->
        "$acc<font color='#0000EE'>${String.format("%02X:",byte)}</font>"
    })

    // The built string always ends with a colon plus the 7-character closing tag, so dropping 8
    // characters removes the trailing colon, and the tag is then added back. Example: bytes 01 02
    // 0A give a header span 01:02: and a span 0A, with no colon after the last byte.
    enhancedData = enhancedData.dropLast(8)+"</font>"

    return enhancedData
}

/**
 * Reads the first byte as a Verb code and the second as a Noun code, so like the function above it
 * needs two bytes.
 */
fun getSenderVerbNounOnPrettyFormat(senderDeviceId:Long, bleData:ByteArray):String{

    return "Sender: ${senderDeviceId} / <font color='#EE1122'> VERB: ${Verb.fromCode(bleData[0])} </font> / <font color='#11EE22'>NOUN: ${Noun.fromCode(bleData[1])}</font>"
}

@org.androidannotations.annotations.EActivity(R.layout.activity_sniffer)
open class SnifferActivity : AuthorizedAviOnActivity(), LifecycleObserver {


  //<editor-fold desc="declarations">


  private val aviOnBleDataCollection = MutableLiveData<List<AviOnBleDataEvent>>()

  /**
   * Last list posted to aviOnBleDataCollection. It is read and replaced only while holding the
   * lock on aviOnBleDataCollection.
   */
  private var latestBleData: List<AviOnBleDataEvent> = Lists.newArrayList<AviOnBleDataEvent>()

  private lateinit var linearLayoutManagerWithSmoothScroller: LinearLayoutManagerWithSmoothScroller
  private lateinit var dividerItemDecoration: DividerItemDecoration
  private lateinit var snifferListAdapter: SnifferListAdapter

  /**
   * Union of the item's own ID and the three sets below; onEvent filters incoming events on it.
   */
  private val listenIdsCollection: HashSet<Long> = Sets.newHashSet()
  /**
   * IDs gathered for each kind of item. afterViews prints the set that matches the item's kind in
   * its title, and sendPings pings from the group and scene sets.
   */
  private val groupIdsCollection: HashSet<Long> = Sets.newHashSet()
  private val sceneIdsCollection: HashSet<Long> = Sets.newHashSet()
  private val controllerIdsCollection: HashSet<Long> = Sets.newHashSet()

  @org.androidannotations.annotations.ViewById(R.id.list) protected lateinit var recyclerView: RecyclerView
  @org.androidannotations.annotations.ViewById(R.id.empty) protected lateinit var emptyText: TextView
  @org.androidannotations.annotations.ViewById(R.id.item) protected lateinit var itemLabelTw: TextView

  @org.androidannotations.annotations.Extra protected lateinit var itemLocator: ItemLocator

  //</editor-fold>


  //<editor-fold desc="methods">


  private fun checkEmptyList() {
    // The label is shown only once a list has been posted and that list is empty; a null value
    // hides it.
    emptyText.visibility =
            if (aviOnBleDataCollection.value != null && aviOnBleDataCollection.value!!.isEmpty())
              View.VISIBLE
            else
              View.GONE
  }

  private fun isBleMessageForMe(fromId: Long): Boolean {
    return listenIdsCollection.contains(fromId)
  }

  /**
   * Must run before afterViews, whose title prints these sets; afterInject calls it. Scene members
   * that are groups expand one level into their devices, and other members add their own ID.
   */
  private fun loadIdsToListen() {
    val location: Location = session.getCurrentLocation()
    val item = location.findItem(itemLocator)
    if (item != null) {
      when (item.getTypeTag()) {
        Item.Tag.GROUP -> groupIdsCollection.addAll((item as Group).devices.map { it.aviId })
        Item.Tag.SCENE -> {
          val scene = item as Scene
          for (sceneItem in scene.members) {
            when (sceneItem.operableItem.typeTag) {
              Item.Tag.GROUP -> sceneIdsCollection.addAll((sceneItem.operableItem as Group).devices.map { it.aviId })
              else -> {
                sceneIdsCollection.add(sceneItem.operableItem.aviId)
              }
            }
          }
        }
        // Collects the controller's operable item and each action target found in the location.
        // Each one is then expanded: a group to its devices, a scene to its members (groups among
        // them to their devices), anything else to its own ID. Actions whose target is absent are
        // skipped.
        Item.Tag.CONTROLLER -> {
          val acts = Lists.newArrayList<Item>()

          val controller = item as Controller
          controller.getOperableItem()?.let { acts.add(it) }

          for (action in controller.controlledActions) {
            val target: Optional<Item>? = session.getCurrentLocation().findItem(action.target)
            if (target != null && target.isPresent) {
              acts.add(target.get())
            }
          }

          for (act in acts) {
            when (act.typeTag) {
              Item.Tag.GROUP -> controllerIdsCollection.addAll((act as Group).devices.map { it.aviId })
              Item.Tag.SCENE -> {
                for (sceneItem in (act as Scene).members) {
                  when (sceneItem.operableItem.typeTag) {
                    Item.Tag.GROUP -> controllerIdsCollection.addAll((sceneItem.operableItem as Group).devices.map { it.aviId })
                    else -> {
                      controllerIdsCollection.add(sceneItem.operableItem.aviId)
                    }
                  }
                }
              }
              else -> controllerIdsCollection.add(act.aviId)
            }
          }
        }
        else -> {
        }
      }
    }

    // If the locator finds no item, every set stays empty and no event passes the filter.
    if (item != null) {
      listenIdsCollection.add(item.aviId)
    }
    listenIdsCollection.addAll(groupIdsCollection)
    listenIdsCollection.addAll(sceneIdsCollection)
    listenIdsCollection.addAll(controllerIdsCollection)
  }

  //</editor-fold>


  //<editor-fold desc="binding">

  private fun populateAdapter() {
    // The observer is bound to this activity's lifecycle. Each change replaces the adapter's whole
    // list rather than inserting rows, then scrolls to the end and refreshes the empty label.
    aviOnBleDataCollection.observe(this, object: Observer<List<AviOnBleDataEvent>> {
      override fun onChanged(aviOnBleDataCollection: List<AviOnBleDataEvent>?) {
        if (aviOnBleDataCollection != null) {
          snifferListAdapter.setItems(aviOnBleDataCollection)
          snifferListAdapter.notifyDataSetChanged()
          recyclerView.smoothScrollToPosition(snifferListAdapter.itemCount)
          checkEmptyList()
        }
      }
    })
  }


  //</editor-fold>

  @org.androidannotations.annotations.AfterInject
  protected fun afterInject() {
    // Starts from an empty posted list, so the observer's first delivery shows the empty label.
    aviOnBleDataCollection.setValue(Lists.newArrayList<AviOnBleDataEvent>())
    snifferListAdapter = SnifferListAdapter(Lists.newArrayList<AviOnBleDataEvent>())
    linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
    dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))
    loadIdsToListen()
  }


  //<editor-fold desc="android life cycle">


  @org.androidannotations.annotations.AfterViews
  fun afterViews() {
    //<editor-fold desc="loadData">

    val location: Location = session.getCurrentLocation()
    // The title is the identifier and name. A group, scene or controller also gets its member or
    // action count and its collected IDs; other kinds get no suffix.
    val item = location.findItem(itemLocator)
    if (item != null) {
      var title = "" + item.identifier + " " + item.name
      when (item.getTypeTag()) {
        Item.Tag.GROUP -> title += " / devices: " + (item as Group).devices.size + " -> " + groupIdsCollection
        Item.Tag.SCENE -> title += " / members: " + (item as Scene).members.size + " -> " + sceneIdsCollection
        Item.Tag.CONTROLLER -> title += " / actions: " + (item as Controller).controlledActions.size + " -> " + controllerIdsCollection
        else -> listenIdsCollection.add(item.aviId)
      }
      itemLabelTw.setText(title)
    }

    //</editor-fold>

    recyclerView.adapter = snifferListAdapter
    recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller)
    recyclerView.addItemDecoration(dividerItemDecoration)
    // Registered last, since the observer's first delivery uses the adapter and the list view set
    // up above.
    populateAdapter()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setActionBarTitle(getString(R.string.menu_sniffer))
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_activity_sniffer, menu)
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Events whose target ID is not in listenIdsCollection are dropped.
   */
  fun onEvent(bleMessage: AviOnBleDataEvent) {
    val id = bleMessage.getBleTarget()
    if (isBleMessageForMe(id)) {
      // Appends by building a new list with plus rather than changing the current one, so
      // observers get a fresh value. The latest posted list is kept so that appends build on it.
      synchronized(aviOnBleDataCollection) {
        latestBleData = latestBleData.plus(bleMessage)
        aviOnBleDataCollection.postValue(latestBleData)
      }
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    when (item.itemId) {
      R.id.menu_ping -> sendPings()

      // Clear posts a new empty list under the same lock as onEvent, so an append that follows
      // builds on the empty list.
      R.id.menu_clear -> synchronized(aviOnBleDataCollection) {
        latestBleData = Lists.newArrayList<AviOnBleDataEvent>()
        aviOnBleDataCollection.postValue(latestBleData)
      }

      R.id.menu_email -> {
        //<editor-fold desc="builds intent">

        val emailIntent: Intent?
        emailIntent = Intent(android.content.Intent.ACTION_SEND)
        emailIntent.setType("text/html")
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(User.getInstance().getEmail()))
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Events for " + itemLocator.getKey())
        // Each event becomes one paragraph holding its time as HH:mm:ss, its sender, verb and
        // noun, and its hex bytes. joinToString joins the paragraphs with its default comma
        // separator. This reads the LiveData value, which lags latestBleData until a posted value
        // has been delivered.
        val msgContent = "<html><body>" +
                aviOnBleDataCollection.value?.map {
                  ("<p> " + DateUtils.get().formatDate(it.getDate(), "HH:mm:ss") + " ::: "
                          + getSenderVerbNounOnPrettyFormat(it.getBleTarget(), it.getBleData()) + " ::: "
                          + enhanceBleDataToPrettyFormat(it.getBleData())
                          + " </p>")
                }?.joinToString { it } +
                "</body></html>"
        // Html.fromHtml turns the markup into styled text, so the font colours survive as spans in
        // the mail body.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(msgContent))

        try {
          startActivity(Intent.createChooser(emailIntent, "Send by Email (share)"))
        } catch (ex: android.content.ActivityNotFoundException) {
          // When no activity can take the intent, a short toast is shown instead.
          Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }

        //</editor-fold>
      }

      android.R.id.home -> {
        finish()
        return true
      }

      else -> {
        return super.onOptionsItemSelected(item)
      }
    }

    // Ping, clear and email all end here and report the menu item as handled.
    return true
  }

  /**
   * Runs on a background thread, so the 200 ms sleeps space out pings without blocking the UI.
   * Groups and scenes ping each collected ID; controllers and any other kind ping only the
   * locator's key.
   */
  @org.androidannotations.annotations.Background
  open fun sendPings() {
    val location: Location = session.getCurrentLocation()
    val item = location.findItem(itemLocator)
    if (item != null) {
      when (item.getTypeTag()) {
        Item.Tag.GROUP -> {
          for (id in groupIdsCollection) {
            Thread.sleep(200)
            getBLEService().ping(id, EmptyMessageResponse())
          }
        }
        Item.Tag.SCENE -> {
          for (id in sceneIdsCollection) {
            Thread.sleep(200)
            getBLEService().ping(id, EmptyMessageResponse())
          }
        }
        Item.Tag.CONTROLLER -> {
          getBLEService().ping(itemLocator.getKey(), EmptyMessageResponse())
        }
        else -> {
          getBLEService().ping(itemLocator.getKey(), EmptyMessageResponse())
        }
      }
    }
  }


  //</editor-fold>


}
