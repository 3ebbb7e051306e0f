/*
 * Runs the add-device screen. It collects BLE-discovered items into founds, keyed by UUID, filters
 * and sorts them by power source and signal strength, keeps the user's selection, and claims the
 * selected items one at a time. Claiming is a chain of callbacks: claimCurrentItem takes the next
 * item, checkDeviceIdCandidate pings candidate ids until one is free, createDevice pushes the item
 * to the server, onCreate starts the BLE claim, and onClaim, onClaimTimeout and onCreateError
 * decide whether to continue, roll back or revert. itemToClaim, aviIdCandidate,
 * itemToClaimIterator and the claiming/cancelRequested flags carry the state between these
 * asynchronous steps. initialize must run before any method that touches the view.
 */
package com.alvafen.app.device.add

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BLEAviOnCallback
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.ble.Bridge.BLEApiResolver
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.ReclaimHelper
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.McWongControllerDetailsViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.HardwareDescriptorableFactory
import com.alvafen.domain.Item
import com.alvafen.domain.MeshStatus
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.Product
import com.alvafen.domain.User
import com.alvafen.persistence.ProductsManager
import com.alvafen.rest.PushChanges
import com.alvafen.util.DateUtils
import com.google.common.base.Predicates
import com.google.common.collect.Maps
import com.google.common.collect.FluentIterable
import com.google.common.collect.Sets
import com.google.common.collect.Lists

import java.util.Comparator
import java.util.ConcurrentModificationException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.res.StringRes
import org.jetbrains.annotations.Nullable

@EBean
open class AddNewDeviceFragmentViewModel : ViewModel() {
  /**
   * Set only by initialize. Any refresh or claim callback before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var view: AddNewDeviceFragmentViewModelContext
  /**
   * The key is nullable because onDiscover reads the UUID from a bundle that may lack it.
   * setSelectedFilter replaces this map with a new one rather than editing it.
   */
  var founds : MutableMap<UUID?, ItemToClaim<*>> = Maps.newHashMap<UUID?, ItemToClaim<*>>()
  /**
   * claim iterates this set directly. If the set changes mid-claim, the iterator throws
   * ConcurrentModificationException, which claimCurrentItem catches to end the run.
   */
  var selectedItems : MutableSet<ItemToClaim<*>> = Sets.newHashSet<ItemToClaim<*>>()
  @StringRes(R.string.unrecognized)
  protected lateinit var unrecognizedString: String
  /**
   * Re-read on every access, so each caller gets whatever BLEService holds at that moment. Callers
   * use ?. because it may be null.
   */
  private val bleService get() = BLEService
  private var powerFilter: PowerFilter = PowerFilter.AC
  /**
   * Zero means no candidate yet. getDeviceIdCandidate seeds it from currentLocation.nextDeviceId
   * when it is zero and increments it otherwise. onCreate ignores server events while it is zero.
   */
  private var aviIdCandidate = 0L
  /**
   * Pre-incremented before onClaimUpdate, so the first item reports 1.
   */
  private var currentItemNumber: Int = 0
  private var isCancelled = false
  /**
   * Kept as a field so each asynchronous step can resume the same pass over selectedItems where
   * the previous step stopped.
   */
  private var itemToClaimIterator: MutableIterator<ItemToClaim<*>>? = null
  /**
   * Checked at every asynchronous step. Once claiming is false or cancelRequested is true, the
   * next step rolls back instead of moving on.
   */
  var claiming: Boolean = false
  var cancelRequested: Boolean = false
  /**
   * A cancelled Timer cannot schedule again, so claimDevice builds a fresh Timer and task for each
   * claim.
   */
  private var claimTimer = Timer()
  private var claimTimerTask = ClaimTimerTask()
  /**
   * Bound to the Looper of the thread that builds this object. The no-items runnable and the claim
   * timeouts run there.
   */
  private val mHandler = Handler()

  var sortOption = SortOptions.NAME
  /**
   * Set by onDiscover. restart does not clear it, so it stays true once any battery item has been
   * discovered.
   */
  var isBatteryDeviceFound = false
  @Bean
  lateinit var productsManager: ProductsManager
  @Bean
  lateinit var reclaimHelper: ReclaimHelper
  @Bean
  lateinit var hardwareDescriptorUtils: HardwareDescriptorUtils
  @Bean
  lateinit var bleApiResolver: BLEApiResolver

  @Bean
  protected lateinit var mcWongControllerDetailsViewModel: McWongControllerDetailsViewModel

  @Nullable
  var itemToClaim : ItemToClaim<*>? = null

  /**
   * Receives scan results once afterInject registers it. It walks only descriptorables, so items
   * hidden by the current power filter never get their signal updated. A MAC that cannot be
   * sanitized is logged, and only that comparison is skipped.
   */
  protected var bleAviOnCallback: BLEAviOnCallback = object : BLEAviOnCallback() {
    override fun onScanResult(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?, scanResult: ScanResult?) {
      AviOnLogger.v(TAG, "SCAN FOUND device " + device?.address + " rssi " + rssi)

      for (hardwareDescriptorable in descriptorables) {
        AviOnLogger.v(TAG, "Descriptorables MAC: " + hardwareDescriptorable.hardwareDescriptor.formattedMacAddress)
        try {
          if (hardwareDescriptorable.hardwareDescriptor.compareMacAddress(MACAddressSanitizer.sanitizeAddressFromAnotherAddress(device?.address))) {

            // Only an entry whose currentRssi still equals -999 is updated. Later results for the
            // same device change nothing, so the view refreshes at most once per item.
            if (founds[hardwareDescriptorable.uuid]?.hardwareDescriptor?.currentRssi == -999) {
              founds[hardwareDescriptorable.uuid]?.hardwareDescriptor?.currentRssi = rssi
              AviOnLogger.v(TAG, "Descriptorables MAC FOUND on SCAN " + device?.address + " rssi " + rssi)
              view.refresh()
            }
          }
        } catch (e: InvalidMACAddressException) {
          e.printStackTrace()
        }

      }

    }

    override fun onScanFail(errorCode: Int) {}
  }

  /**
   * scan(true) posts this after the timeout and cancelScan removes it. It does not look at founds,
   * so the view hears the scan ended without items whenever the delay runs out first.
   */
  private var itemsNotFoundRunnable = object : Runnable {
    override fun run() {
      this@AddNewDeviceFragmentViewModel.view.onScanFinishWithoutItems()
    }
  }

  enum class PowerFilter {
    AC,
    BATTERY
  }

  enum class SortOptions {
    NAME,
    PROXIMITY
  }

  /**
   * Orders the found items by proximity (strongest signal first) or by name, and shows them again.
   */
  fun sortItems(byProximity: Boolean) {
    sortOption = if (byProximity) SortOptions.PROXIMITY else SortOptions.NAME
    view.refresh()
  }

  /**
   * Must run before any other call that reaches view.
   */
  fun initialize(view: AddNewDeviceFragmentViewModelContext) {
    this.view = view
  }

  @AfterInject
  protected fun afterInject() {
    // Registering the callback here is what routes scan results into bleAviOnCallback.
    bleApiResolver.init()
    bleApiResolver.setBleAviOnCallback(bleAviOnCallback)
  }

  /**
   * Builds a new list on every read. Non-descriptorable entries, such as unrecognized devices, are
   * always left out.
   */
  val descriptorables: List<HardwareDescriptorable>
    @Synchronized get() {
      val filteredDescriptorsList = Lists.newArrayList<HardwareDescriptorable>()
      for (item in founds.values) if (item.item.isHardwareDescriptorable) {
        if (PowerFilter.BATTERY == powerFilter && item.hardwareDescriptor.isBatteryPowered) {
          filteredDescriptorsList.add(item.item as HardwareDescriptorable)
        } else if (PowerFilter.AC == powerFilter && !item.hardwareDescriptor.isBatteryPowered) {
          filteredDescriptorsList.add(item.item as HardwareDescriptorable)
        }
      }

      // Proximity compares o2 with o1 so the stronger signal comes first. For example, -40 sorts
      // ahead of -70, and an rssi of 0 sorts ahead of both.
      filteredDescriptorsList.sortWith(Comparator { o1, o2 ->
        if (SortOptions.NAME == sortOption) {
          o1.name.compareTo(o2.name)
        } else {
          o2.hardwareDescriptor.currentRssi.compareTo(o1.hardwareDescriptor.currentRssi)
        }
      })

      return filteredDescriptorsList
    }

  /**
   * Returns the live map, not a copy. After setSelectedFilter swaps founds, an earlier reference
   * still points at the old map.
   */
  val itemsForClaiming: MutableMap<UUID?, ItemToClaim<*>>
    get() = founds

  /**
   * Casts every selected item. The order follows the set's iteration, not sortOption.
   */
  val selectedDescriptorables: List<HardwareDescriptorable>
    get() {
      val descriptorables = Lists.newArrayList<HardwareDescriptorable>()
      for (selectedItem in selectedItems)
        descriptorables.add(selectedItem.item as HardwareDescriptorable)
      return descriptorables
    }

  /**
   * Unlike descriptorables, this also counts non-descriptorable entries under the AC filter.
   * Example: 2 AC items, 1 battery item and 1 unrecognized entry give 3 for AC and 1 for BATTERY.
   */
  val itemsFoundsSize: Int
    get() {

      val filteredList = Lists.newArrayList<ItemToClaim<*>>()
      for (item in founds.values) {
        if (item.item.isHardwareDescriptorable) {
          if (PowerFilter.BATTERY == powerFilter && item.hardwareDescriptor.isBatteryPowered) {
            filteredList.add(item)
          } else if (PowerFilter.AC == powerFilter && !item.hardwareDescriptor.isBatteryPowered) {
            filteredList.add(item)
          }
        } else {
          if (PowerFilter.AC == powerFilter) {
            filteredList.add(item)
          }
        }
      }

      return filteredList.size
    }

  fun cancelScan() {
    // The pending no-items runnable is removed first so it cannot fire after the scan has been
    // stopped.
    mHandler.removeCallbacks(itemsNotFoundRunnable)
    scan(false)
  }

  /**
   * Each enabled call posts another no-items runnable without removing earlier ones. restartScan
   * calls cancelScan first for that reason.
   */
  fun scan(enable: Boolean, scanTimeout: Long = SCAN_NOT_FOUND_PERIOD) {

    AviOnLogger.d(TAG, "scan enabled:  $enable")
    val mBluetoothLeService = bleService
    mBluetoothLeService?.discover(enable)

    if (enable) {
      mHandler.postDelayed(itemsNotFoundRunnable, scanTimeout)
      bleApiResolver.startConnectionScan()
    } else {
      bleApiResolver.stopConnectionScan()
    }
  }

  /**
   * Called once per discovery broadcast. A UUID already in founds is dropped at once, so repeat
   * reports never replace an entry or its status.
   */
  fun onDiscover(bundle: Bundle?) {
    val params = bundle?.getParcelable<ParcelUuid>(BluetoothLeServiceActionParam.DEVICE_UUID)
    if (founds.containsKey(params?.uuid)) {
      return
    }

    // Missing bundle values fall back to 0 for the ids and an empty string for the MAC.
    val vendorId: Int = bundle?.getInt(BluetoothLeServiceActionParam.VENDOR, 0) ?: 0
    val productId: Int = bundle?.getInt(BluetoothLeServiceActionParam.PRODUCT_ID, 0) ?: 0
    val macAddress: String = bundle?.getString(BluetoothLeServiceActionParam.MAC_ADDRESS) ?: ""
    val productKind = productsManager.find(vendorId, productId)
    if (productKind.isPresent()) {
      val itemToClaim = ItemToClaim(
          HardwareDescriptorableFactory.create(productKind.get(), params?.uuid, macAddress),
          ClaimStatus.DISCOVERED, macAddress)
      (itemToClaim.item as Item).name = productKind.get().name
      itemToClaim.item.setPictureURL(productKind.get().pictureURL)

      try {
        val bleService = application.bleService
        val connectedDeviceADDRESS = bleService.lastConnectedDeviceMACAddress
        // The device matching the last connected MAC gets rssi 0, which places it first under
        // proximity sorting.
        if (macAddress.equals(MACAddressSanitizer.sanitizeAddressFromAnotherAddress(connectedDeviceADDRESS), true)) {
          itemToClaim.hardwareDescriptor.currentRssi = 0
        }
      }catch (e: InvalidMACAddressException) {
        e.printStackTrace()
      }

      // Items without a product get -9999. That sorts them last by proximity, and because it is
      // not -999, scan results never overwrite it.
      if(itemToClaim.hardwareDescriptor.product== null){
        itemToClaim.hardwareDescriptor.currentRssi = -9999
      }


      AviOnLogger.d(TAG, "onDiscover item ${params?.uuid.toString()}")

      if (itemToClaim.hardwareDescriptor.isBatteryPowered) {
        isBatteryDeviceFound = true
      }
      founds[params?.uuid] = itemToClaim
    } else {
      // An unrecognized product is stored only for test accounts, but the view is refreshed in
      // either case.
      var itemToClaim = ItemToClaim(Device(), ClaimStatus.DISCOVERED, macAddress)
      (itemToClaim.item as Device).name = unrecognizedString

      if (User.getInstance().credentials.isTestAccount) {
        (itemToClaim.item as Device).name = "Vendor: $vendorId | Product: $productId"
        founds[params?.uuid] = itemToClaim
      }
    }
    view.refresh()
  }

  /**
   * Replaces the selection with every descriptorable item that has a product and matches the
   * current filter. The view is not refreshed here.
   */
  fun selectAllItems() {
    AviOnLogger.d(TAG, "selectAllItems")
    selectedItems.clear()
    if (PowerFilter.BATTERY == powerFilter) {

      for (item in founds.values) {
        if (item.item.isHardwareDescriptorable) {
          if (item.hardwareDescriptor.product!= null && item.hardwareDescriptor.isBatteryPowered) {
            selectedItems.add(item)
          }
        }
      }
    } else {
      for (item in founds.values) {
        if (item.item.isHardwareDescriptorable) {
          if (item.hardwareDescriptor.product!= null && !item.hardwareDescriptor.isBatteryPowered) {
            selectedItems.add(item)
          }
        }
      }
    }
  }

  /**
   * Applies every change first and then refreshes once, rather than once per item.
   */
  fun updateSelectedItems(itemList: List<ItemToClaim<*>>, added: Boolean) {
    for (item in itemList) {
      updateSelectedItems(item, added)
    }
    view.refresh()
  }

  /**
   * Runs 2500 ms later on a background thread. It inserts a fixed item built from
   * productsManager.find(0x01, 0x05), and get() throws if that product is absent.
   */
  @Background(delay = 2500)
  open fun addTestItemWithRealUUID() {
    var uuid = UUID.fromString("00000000-0000-1d00-0001-" + "eeffccddaabb".toLowerCase())
    val productKind = productsManager.find(0x01, 0x05)

    val itemToClaim = ItemToClaim(
        HardwareDescriptorableFactory.create(productKind.get(), uuid, "eeffccddaabb".toLowerCase()),
        ClaimStatus.DISCOVERED, "eeffccddaabb")
    founds.put(uuid, itemToClaim)
    view.refresh()
  }

  /**
   * Builds the Product in memory instead of looking it up, so it works without the products
   * catalogue. Any exception is printed and the item is skipped.
   */
  @Background(delay = 1000)
  open fun addUnknownTestItemMinDelay(num: Long) {

    try {
      // create a Fake unknown device
      var uuid = UUID(num, 40001)

      val productKind = Product()
      productKind.productCode = 99
      productKind.vendorCode = 99
      productKind.setFeatures(arrayOf(Product.Feature.POWER.toString()))
      productKind.microcontrollers = 0

      val itemToClaim =
          ItemToClaim(HardwareDescriptorableFactory.create(productKind, uuid, "ZZZZXXXXYYY"), ClaimStatus.DISCOVERED, "ZZZZXXXXYYY")
      itemToClaim.hardwareDescriptor.currentRssi = -9999

      founds.put(uuid, itemToClaim)
      view.refresh()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @Background(delay = 500)
  open fun addTestItemACMinDelay(num: Long) {
    // The UUID comes from num and num + 1, and the MAC from num. Different nums give separate
    // entries, while repeating a num overwrites the earlier one.
    val uuid = UUID(num, (num + 1))
    val productKind = productsManager.find(0x01, 0x05)

    val itemToClaim =
        ItemToClaim(HardwareDescriptorableFactory.create(productKind.get(), uuid, "AAAABBB$num"), ClaimStatus.DISCOVERED, "AAAABBB$num")

    founds.put(uuid, itemToClaim)
    view.refresh()
  }

  @Background(delay = 2500)
  open fun addTestItemBatteryMinDelay(num: Long) {
    // The fixed low half 50001 means calls with the same num replace each other.
    val uuid = UUID(num, 50001)
    val productKind = productsManager.find(0x01, 0x1C)

    val itemToClaim =
        ItemToClaim(HardwareDescriptorableFactory.create(productKind.get(), uuid, "DDDDEEEEFFFF"), ClaimStatus.DISCOVERED, "DDDDEEEEFFFF")

    founds.put(uuid, itemToClaim)
    view.refresh()
  }

  /**
   * The item is looked up in founds by equality, so items not in founds are ignored. Its status
   * resets to DISCOVERED, which clears the result of any earlier claim when it is reselected.
   */
  private fun updateSelectedItems(item: ItemToClaim<*>, added: Boolean) {

    val optional = FluentIterable.from(founds.values).firstMatch(Predicates.equalTo(item))
    if (optional.isPresent()) {
      var found = optional.get()
      found.claimStatus = ClaimStatus.DISCOVERED
      if (added) selectedItems.add(found)
      else selectedItems.remove(found)
    }
  }

  val isReadyForClaiming: Boolean
    get() {
      return !selectedItems.isEmpty()
    }

  /**
   * Runs in the background and does nothing at all, with no view callback, when the selection is
   * empty. Otherwise it resets the flags and counter and starts the chain on a fresh iterator.
   */
  @Background
  open fun claim() {
    if (isReadyForClaiming) {
      AviOnLogger.d(TAG, "claim()")
      this@AddNewDeviceFragmentViewModel.view.onClaimStart(selectedItems)

      val iterator = selectedItems.iterator()
      itemToClaimIterator = iterator
      cancelRequested = false
      isCancelled = false
      claiming = true
      currentItemNumber = 0
      claimCurrentItem(iterator)
    }
  }

  /**
   * Every branch either starts the id search for the next item or ends the run. Each ending path
   * sets claiming to false and reports the whole selection through onClaimFinish.
   */
  private fun claimCurrentItem(iter: MutableIterator<ItemToClaim<*>>) {

    try {
      if (iter.hasNext()) {
        if (!cancelRequested && claiming) {
          itemToClaim = iter.next()
          AviOnLogger.d(TAG, "currentItemToClaim: " + itemToClaim?.item?.aviId)
          aviIdCandidate = 0
          this@AddNewDeviceFragmentViewModel.view.onClaimUpdate(++currentItemNumber)
          checkDeviceIdCandidate()
        } else {
          AviOnLogger.d(TAG, "claimCurrentItem cancelled")
          isCancelled = true
          claiming = false
          this@AddNewDeviceFragmentViewModel.view.onClaimFinish(selectedItems)
        }
      } else {
        AviOnLogger.d(TAG, "currentItemToClaim: no more items, total items: " + selectedItems.size)

        claiming = false
        this@AddNewDeviceFragmentViewModel.view.onClaimFinish(selectedItems)
      }
    } catch (exception: ConcurrentModificationException) {
      AviOnLogger.d(TAG, "ConcurrentModificationException")
      exception.printStackTrace()
      claiming = false
      this@AddNewDeviceFragmentViewModel.view.onClaimFinish(selectedItems)
    } catch (exception: Exception) {
      AviOnLogger.d(TAG, "Exception: " + exception.toString())
      exception.printStackTrace()
      claiming = false
      this@AddNewDeviceFragmentViewModel.view.onClaimFinish(selectedItems)
    }
  }

  /**
   * Recursive search for a free id. A SUCCESS ping means the id is taken, so the local entry is
   * removed and the next id is tried. Any other response code leads to createDevice. Example: with
   * nextDeviceId 10, if 10 answers and 11 does not, the device is created with 11.
   */
  private fun checkDeviceIdCandidate() {
    AviOnLogger.d(TAG, "checkDeviceIdCandidate , cancel requested: " + cancelRequested + ", claiming: " + claiming)
    if (!cancelRequested && claiming) {

      val deviceId = getDeviceIdCandidate()
      if (deviceId == 0L) {
        AviOnLogger.d(TAG, "There are no more free available items, impossible to claim")
        // Ids are exhausted for this item. It is marked NO_ID and skipped without touching the
        // server.
        itemToClaim?.claimStatus = ClaimStatus.NO_ID
        itemToClaimIterator?.let { claimCurrentItem(it) }
        return
      }

      AviOnLogger.d(TAG, "Check if device " + deviceId + " is actually available")
      // The item is stored locally under the candidate id before the ping. removeLocalDevice
      // undoes this when the id proves taken.
      addDevice()

      val mBluetoothLeService = bleService
      mBluetoothLeService?.ping(deviceId, object : MessageResponseCallback<MessageResponse> {
        override fun onMessageEnd(response: MessageResponse, responseCode: MessageResponseCode) {
          AviOnLogger.d(TAG, "checkDeviceIdCandidate PING, cancel requested: " + cancelRequested + ", claiming: " + claiming)
          if (!cancelRequested && claiming) {
            if (MessageResponseCode.SUCCESS == responseCode) {
              AviOnLogger.d(TAG, "Device " + deviceId + " already in use, check with another id")
              removeLocalDevice()
              checkDeviceIdCandidate()
            } else {
              AviOnLogger.d(TAG, "checkDeviceIdCandidate createDevice()")
              createDevice()
            }
          } else {
            rollbackLocalModel()
          }
        }
      })
    } else {
      rollbackLocalModel()
    }
  }

  /**
   * Example: with nextDeviceId 0xFF7E, successive calls return 0xFF7E, then 0xFF7F, then 0. If
   * nextDeviceId itself is 0, the first call also returns 0.
   */
  private fun getDeviceIdCandidate(): Long {
    AviOnLogger.d(TAG, "Getting candidate device id for claiming")
    if (0L == aviIdCandidate) this.aviIdCandidate = currentLocation.nextDeviceId
    else this.aviIdCandidate++

    return if (this.aviIdCandidate <= 0xFF7F) this.aviIdCandidate else 0L
  }

  /**
   * Copies the candidate id onto the item and adds it to the current location. Controllers get
   * their configuration type set here, and needAdditionalConfiguration later reads it. save runs
   * even when no item is set.
   */
  private fun addDevice() {
    val itemToClaim = this.itemToClaim
    if (itemToClaim != null) {
      itemToClaim.item.aviId = aviIdCandidate
      if (itemToClaim.item.isHardwareDescriptorable) {
        itemToClaim.hardwareDescriptor.meshStatus = MeshStatus.AVAILABLE
        if (Item.Tag.CONTROLLER == itemToClaim.item.typeTag) {
          reclaimHelper.setControllerConfigurationType(itemToClaim.item as Controller)
        }
      }
      currentLocation.addItem(itemToClaim.item)
    }
    save()
  }

  /**
   * Resets the item's aviId to 0 so a rolled-back item carries no stale id into its next attempt.
   */
  private fun removeLocalDevice() {
    val itemToClaim = this.itemToClaim
    if (itemToClaim != null) {
      currentLocation.removeItem(itemToClaim.item)
      itemToClaim.item.aviId = 0L
      save()
    }
  }

  /**
   * The server's answer arrives later through onCreate or onCreateError. Both match it against
   * aviIdCandidate.
   */
  private fun createDevice() {
    AviOnLogger.d(TAG, "Creating new device with ID " + aviIdCandidate)
    AviOnApplication.getInstance().changesService.itemCreated(itemToClaim?.item)
    ChangesListener.getInstance().register(itemToClaim?.item)
  }

  /**
   * Stops scanning before the BLE claim, then arms the timeout: 105 s times 1000 gives 105000 ms.
   */
  private fun claimDevice() {
    val uuid = (itemToClaim?.item as HardwareDescriptorable).uuid
    AviOnLogger.d(TAG, "Claiming new device with ID " + aviIdCandidate + " (uuid: " + uuid + ")")
    scan(false)

    val mBluetoothLeService: BluetoothLeService? = bleService
    mBluetoothLeService?.claim(aviIdCandidate, uuid)

    claimTimer = Timer()
    claimTimerTask = ClaimTimerTask()
    claimTimer.schedule(claimTimerTask, AVION_CLAIM_TIMEOUT_IN_SECONDS * 1000)
  }

  /**
   * Only AC-powered items are read, and the result callback discards what it receives.
   */
  private fun getCurrentFirmwareVersionAfterClaim(aviOnDevice: HardwareDescriptorable) {
    if (!aviOnDevice.hardwareDescriptor.isBatteryPowered) {
      val mBluetoothLeService: BluetoothLeService? = bleService
      mBluetoothLeService?.readAllMicrocontrollersVersion(aviOnDevice) { _, _ -> }
    }
  }

  /**
   * The DELETE result comes back through onCreate. That path rolls back the local model and moves
   * on to the next item.
   */
  private fun revertCreateDeviceOnServer() {

    AviOnLogger.d(TAG, "Revert device creation of device " + aviIdCandidate + " on the server")

    AviOnApplication.getInstance().changesService.itemDeleted(itemToClaim?.item)
    ChangesListener.getInstance().unregister(itemToClaim?.item)

  }

  /**
   * Resetting the candidate to 0 makes the next item start again from nextDeviceId. The iterator
   * then resumes; if a cancel is pending, it takes the cancel branch.
   */
  private fun rollbackLocalModel() {
    AviOnLogger.d(TAG, "Revert device creation of device " + aviIdCandidate + " locally")
    removeLocalDevice()
    this.aviIdCandidate = 0L

    itemToClaimIterator?.let { claimCurrentItem(it) }
  }

  fun onCreateError(bundle: Bundle?) {
    val action = bundle?.getSerializable(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
    val entityId = bundle?.getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0L) ?: 0L
    // Only a failed CREATE for the current candidate is acted on. Errors for other entities are
    // ignored.
    if (action == PushChanges.ChangesAction.CREATE && entityId == aviIdCandidate) {
      AviOnLogger.d(TAG, "There was an error trying to create device " + entityId + " on server")
      rollbackLocalModel()
    }
  }

  fun onCreate(bundle: Bundle?) {
    val action = bundle?.getSerializable(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
    val entityId = bundle?.getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0L) ?: 0L
    // The aviIdCandidate > 0 check drops server events that arrive after a rollback has reset the
    // candidate.
    if (entityId == aviIdCandidate && aviIdCandidate > 0L) {
      if (action == PushChanges.ChangesAction.CREATE) {
        AviOnLogger.d(TAG, "Device with ID " + entityId + " created on server")
        claimDevice()
      } else if (action == PushChanges.ChangesAction.DELETE) {
        AviOnLogger.d(TAG, "Device with ID " + entityId + " was removed from server because of an error during claiming process")
        rollbackLocalModel()
      }
    }
  }

  /**
   * Sets cancelRequested before raising the error. The server revert then leads through onCreate
   * to rollbackLocalModel, and claimCurrentItem sees the request and finishes.
   */
  fun abortCurrentItemAndCancel() {
    AviOnLogger.d(TAG, "abortCurrentItemAndCancel, claiming: $claiming")
    if (claiming) {
      cancelRequested = true
      itemToClaim?.let { onClaimError(it.item!!.aviId, R.string.claim_error, ClaimStatus.ABORTED) }
    }
  }

  /**
   * True only for a controller whose configuration type is MC_WONG_SENSOR. addDevice must already
   * have set that configuration.
   */
  private fun needAdditionalConfiguration(item: Item): Boolean {
    var needAdditionalConfiguration = false
    if (item.typeTag == Item.Tag.CONTROLLER) {
      val controllerConfiguration = (item as Controller).controllerConfiguration

      if (controllerConfiguration!!.type == ControllerConfiguration.Type.MC_WONG_SENSOR) {
        needAdditionalConfiguration = true
      }
    }

    AviOnLogger.d(TAG, "needAdditionalConfiguration: $needAdditionalConfiguration")
    return needAdditionalConfiguration
  }


  /**
   * aviIdCandidate is not reset here. claimCurrentItem clears it when it takes the next item.
   */
  internal fun continueClaimingProcess() {


    AviOnLogger.d(TAG, "continueClaimingProcess()")
    itemToClaim?.claimStatus = ClaimStatus.CLAIM_OK
    itemToClaimIterator?.let { claimCurrentItem(it) }
  }

  /**
   * Writes twelve settings in sequence, each started from the previous write's callback.
   * responseCode is not checked, so the chain moves on whatever each write returns. The next item
   * starts only after the last callback.
   */
  private fun performPostClaimingAdditionalConfiguration(item: Item) {
    if (item.typeTag == Item.Tag.CONTROLLER) {
      val controller = item as Controller
      val controllerConfiguration = controller.controllerConfiguration
      if (controllerConfiguration!!.type == ControllerConfiguration.Type.MC_WONG_SENSOR) {

        // start configuration - now only used for McWong
        AviOnLogger.d(TAG, "start performPostClaimingAdditionalConfiguration for McWong, avid: " + item.aviId)


        val controllerId = controller.aviId

        // These flags and initialize are set on the injected bean before the first write.
        mcWongControllerDetailsViewModel.doPing = false
        mcWongControllerDetailsViewModel.avoidReRegister = true
        mcWongControllerDetailsViewModel.avoidReadConfiguration = true
        mcWongControllerDetailsViewModel.initialize(controller.locator)

        // each setting is written once the previous one has been acknowledged
        mcWongControllerDetailsViewModel.saveTime1ValueBLE(controllerId, 0, 5, 0, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {

            mcWongControllerDetailsViewModel.saveTime2ValueBLE(controllerId, 0, 2, 0,
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                  override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                    mcWongControllerDetailsViewModel.saveSensitivityBLE(controllerId, 2, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                      override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                        mcWongControllerDetailsViewModel.savePhotocellValueBLE(controllerId, 100, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                          override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                            mcWongControllerDetailsViewModel.saveMotionLevelBLE(controllerId, 8000, 255, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                              override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                mcWongControllerDetailsViewModel.saveDimLevelBLE(controllerId, 8000, 128, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                  override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                    mcWongControllerDetailsViewModel.saveSensorModeBLE(controllerId, MotionSensorMode.OCCUPANCY, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                      override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                        mcWongControllerDetailsViewModel.saveSensorOccupancyModeBLE(controllerId, OccupancyMode.FULL_DIM_RANGE_FIX_DIM, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                          override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                            mcWongControllerDetailsViewModel.saveALSModeModeBLE(controllerId, ALSMode.OFF, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                              override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                mcWongControllerDetailsViewModel.saveALSLuxValueBLE(controllerId, 204, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                  override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                    mcWongControllerDetailsViewModel.saveMsControlTimeValueBLE(controllerId, 15, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                      override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                        mcWongControllerDetailsViewModel.saveALSControlTimeBLE(controllerId, 4, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                          override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {

                                                            continueClaimingProcess()
                                                          }
                                                        })
                                                      }
                                                    })
                                                  }
                                                })


                                              }
                                            })
                                          }
                                        })
                                      }
                                    })
                                  }
                                })
                              }
                            })

                          }
                        })
                      }
                    })
                  }
                })
          }
        })

      } else {
        continueClaimingProcess()
      }
    } else {
      continueClaimingProcess()
    }
  }

  /**
   * The timer is cancelled and the task replaced, so a timeout already posted to the handler fails
   * the identity check in ClaimTimerTask. Then the server-side creation is reverted.
   */
  private fun onClaimError(deviceId: Long, stringResId: Int, status: ClaimStatus) {
    AviOnLogger.d(TAG, "There was an error trying to claim device " + deviceId)

    itemToClaim?.claimStatus = status

    claimTimer.cancel()
    claimTimerTask = ClaimTimerTask()
    revertCreateDeviceOnServer()
  }

  /**
   * The timer is stopped first whatever the outcome. A device id of 0 or less counts as a server
   * error. A success that arrives after claiming stopped is answered with unclaim.
   */
  fun onClaim(bundle: Bundle?) {
    claimTimer.cancel()
    claimTimerTask = ClaimTimerTask()

    val deviceId = bundle?.getLong(BluetoothLeServiceActionParam.DEVICE_ID, 0L) ?: 0L
    if (deviceId > 0) {
      if (claiming) {
        AviOnLogger.d(TAG, "Device with ID " + deviceId + " claimed, now fetching firmware version")

        getCurrentFirmwareVersionAfterClaim(itemToClaim?.item!! as HardwareDescriptorable)

        val currentItem: Item = itemToClaim?.item!!
        if (needAdditionalConfiguration(currentItem)) {
          performPostClaimingAdditionalConfiguration(itemToClaim?.item!!)
        } else {
          continueClaimingProcess()
        }
      } else {
        AviOnLogger.d(TAG, "Device with ID " + deviceId + " claimed, but operation was aborted, sending unclaim...")
        val mBluetoothLeService = bleService
        mBluetoothLeService?.unclaim(deviceId)
      }
    } else {
      onClaimError(deviceId, R.string.claim_error, ClaimStatus.SERVER_ERROR)
    }
  }

  fun onClaimTimeout() {
    // Falls back to -1 when there is no current item.
    val deviceId = itemToClaim?.item?.aviId ?: -1L

    AviOnLogger.d(TAG, "onClaimTimeout device: $deviceId")

    onClaimError(deviceId, R.string.claim_timeout, ClaimStatus.BLE_TIMEOUT_ERROR)

  }

  /**
   * A one-argument call resolves to this overload instead of the defaulted one, and it passes the
   * same default period.
   */
  fun scan(enabled: Boolean) {
    scan(enabled, SCAN_NOT_FOUND_PERIOD)
  }

  /**
   * Empties founds and the selection, then rescans. isBatteryDeviceFound keeps its value.
   */
  fun restart() {
    AviOnLogger.d(TAG, "restart")
    founds.clear()
    selectedItems.clear()
    restartScan()
    view.refresh()
  }

  /**
   * cancelScan runs first, so only one no-items runnable is ever pending.
   */
  fun restartScan() {
    cancelScan()
    scan(true)
  }

  /**
   * The selection is always cleared. With restart, founds is rebuilt: the AC filter keeps only
   * non-battery items, and the battery filter uses each entry's lastDateSeen with the 45-second
   * limit.
   */
  fun setSelectedFilter(selectedFilter: PowerFilter, restart: Boolean) {
    powerFilter = selectedFilter
    clearSelectedItems()
    if (restart) {
      // filter founds by the selectedFilter
      val filteredList = Maps.newHashMap<UUID?, ItemToClaim<*>>()
      for ((uuid, value) in founds) {

        if ((PowerFilter.BATTERY == powerFilter && (!value.hardwareDescriptor.isBatteryPowered || !DateUtils.get().isTimeElapsedSeconds(value.lastDateSeen, BATTERY_DEVICE_AVAILABLE_MAX_TIME_IN_SECONDS))) ||
          (PowerFilter.AC == powerFilter && !value.hardwareDescriptor.isBatteryPowered)) {
          filteredList[uuid] = value
        }
      }
      founds = filteredList
    }
    view.refresh()
  }

  fun clearSelectedItems() {
    AviOnLogger.d(TAG, "clearSelectedItems")
    selectedItems.clear()
  }

  companion object {
    /**
     * SCAN_NOT_FOUND_PERIOD is in milliseconds. AVION_CLAIM_TIMEOUT_IN_SECONDS is turned into
     * milliseconds in claimDevice.
     */
    internal val TAG: String = AddNewDeviceFragmentViewModel::class.java.simpleName

    private val BATTERY_DEVICE_AVAILABLE_MAX_TIME_IN_SECONDS = 45
    private val SCAN_NOT_FOUND_PERIOD = 7500L
    private val AVION_CLAIM_TIMEOUT_IN_SECONDS = 105L
  }

  /**
   * This runs on the Timer's own thread and hands the timeout to the handler's thread.
   */
  private inner class ClaimTimerTask : TimerTask() {
    override fun run() {
      AviOnLogger.d(TAG, "executing avion app ClaimTimerTask, timeout seconds set on: " + AVION_CLAIM_TIMEOUT_IN_SECONDS)

      // onClaim and onClaimError replace claimTimerTask. A task that fired before the replacement
      // fails this identity check, and its timeout is dropped.
      mHandler.post { if (this@ClaimTimerTask === claimTimerTask) onClaimTimeout() }
    }
  }
}
