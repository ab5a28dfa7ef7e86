/*
 * Maps one row of the user_info table through ORMLite. It stores gender and age range as integer
 * enum values, a birthday number and a sync flag that records whether the data has been sent.
 * Filling the entity from a UserInfo by calling it, or changing it through update, sets the flag
 * back to false. Any such change therefore counts as unsent until updateSyncStatus or setSync
 * marks it true, and hasBeenSent reads that flag.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.weplansdk.AgeRange
import com.zalrobex.weplansdk.Gender
import com.zalrobex.weplansdk.SyncableUserInfo
import com.zalrobex.weplansdk.UserInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "user_info")
class UserInfoEntity: SyncableUserInfo, (UserInfo) -> UserInfoEntity {

    @DatabaseField(columnName = Field.ID, generatedId = true, allowGeneratedIdInsert = true)
    private var id: Int = 0

    @DatabaseField(columnName = Field.BIRTHDAY)
    private var birthday: Int = 0

    /**
     * Kept as Gender.value(); getGender rebuilds the enum with Gender.fromValue on each read,
     * while getGenderValue returns the raw integer.
     */
    @DatabaseField(columnName = Field.GENDER)
    private var gender: Int = Gender.Default.value()

    /**
     * Stored the same way as gender: getAgeRange converts through AgeRange.fromValue, and
     * getAgeRangeValue returns the raw integer.
     */
    @DatabaseField(columnName = Field.AGE_RANGE)
    private var ageRange: Int = AgeRange.Default.value()

    @DatabaseField(columnName = Field.SYNC)
    private var sync: Boolean = false


    fun getAgeRangeValue(): Int {
        return ageRange
    }

    fun getGenderValue(): Int {
        return gender
    }

    override fun invoke(userInfo: UserInfo): UserInfoEntity {
        this.gender = userInfo.getGender().value()
        this.ageRange = userInfo.getAgeRange().value()
        this.birthday = userInfo.getAgeBirth()
        this.sync = false
        return this
    }

    override fun getAgeRange(): AgeRange = AgeRange.fromValue(ageRange)
    override fun getGender(): Gender = Gender.fromValue(gender)
    override fun getAgeBirth(): Int = getBirthday()

    fun getBirthday(): Int = birthday
    fun getId(): Int = id
    fun getSync(): Boolean {
        return sync
    }

    override fun hasBeenSent(): Boolean = getSync()

    fun setAgeRange(ageRange: Int) {
        this.ageRange = ageRange
    }

    fun setBirthday(birthday: Int) {
        this.birthday = birthday
    }

    fun setGender(gender: Int) {
        this.gender = gender
    }

    fun setId(id: Int) {
        this.id = id
    }

    fun setSync(sync: Boolean) {
        this.sync = sync
    }

    object Field {
        const val ID: String = "_id"
        const val GENDER = "gender"
        const val BIRTHDAY = "birthday"
        const val AGE_RANGE = "age_range"
        const val SYNC = "sync"
    }

    /**
     * The setters setGender, setAgeRange and setBirthday change values without touching sync,
     * whereas this method clears it.
     */
    override fun update(gender: Gender, ageRange: AgeRange, birthday: Int) {
        this.gender = gender.value()
        this.ageRange = ageRange.value()
        this.birthday = birthday
        this.sync = false
    }

    override fun updateSyncStatus(sync: Boolean) {
        this.sync = sync
    }
}
