/*
 * Drives MainViewModel directly, with no UI, against the stub backend whose address comes from the
 * crush.baseUrl system property. Calls finish in the background and land on the main looper, so
 * until() idles that looper and polls a condition for up to 15 seconds, throwing with the step's
 * name on timeout. started() saves a persona before building the view model and waits for both the
 * config and the quota to arrive, so every test begins from a loaded state. Checks made right
 * after a call, with no until(), expect the view model to refuse or answer synchronously.
 */
package com.solterex.crushkeyboard.vm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each MainViewModel job against the stub backend (crush.baseUrl), ending in the stub's answer or the code's own error. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Idling runs posted work such as state updates, and the short sleep gives network threads
     * time before the next poll.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Reads a stub page directly, which shows what the stub has received.
     */
    private fun stub(path: String) = URL(System.getProperty("crush.baseUrl") + path).readText()

    /** A view model with its start finished and one active persona. */
    private fun started(persona: Persona? = Persona(name = "小美", tags = listOf("爬山"))): MainViewModel {
        persona?.let { PersonaStore.save(app, it) }
        // Both numbers stay zero until the start requests return, so their being positive means
        // config and entitlement are loaded.
        return MainViewModel(app).also { vm -> until("start") { vm.config.version > 0 && vm.entitlement.freeDaily > 0 } }
    }

    @Test
    fun startLoadsConfigAndQuota() {
        val vm = started(null)
        assertTrue(vm.config.announcement.contains("免费"))
        // The remaining quota arrives separately, so it gets its own wait; with nothing used yet
        // it equals the daily free count.
        until("entitlement") { vm.entitlement.remaining == vm.config.freeDaily }
        assertFalse(vm.entitlement.pro)
    }

    @Test
    fun replyLogsHerSendsHistoryAndMarkSentLogsMe() {
        val vm = started()
        val id = vm.activePersona!!.id
        PersonaStore.append(app, id, "her", "今天爬山好累哈哈")
        vm.replyInput = "我有点难过"
        vm.replyScene = "暧昧"
        vm.generateReply()
        // Clearing the input mid-flight must not change what is sent or logged, which the
        // assertions below show.
        vm.replyInput = "" // cleared while the reply is on its way
        until("reply") { !vm.replyLoading }
        val r = vm.replyResult!!
        assertEquals("难过", r.mood)
        assertTrue(r.candidates.first().text.contains("小美，你说「我有点难过」"))
        // lines is 2, counting the earlier logged line plus this input, so the history was sent
        // along.
        assertEquals(2, r.herStyle["lines"]) // the earlier "her" line went along as history
        // The input itself is logged as her line.
        assertEquals(listOf("her", "her"), PersonaStore.messages(app, id).map { it.role })
        assertEquals("我有点难过", PersonaStore.messages(app, id).last().text)
        // One generation uses one free call, and the count updates after the reply.
        until("quota") { vm.entitlement.usedToday == 1 }
        vm.markSent(r.candidates[1].text)
        // markSent logs the chosen candidate as the persona's newest line.
        assertEquals(r.candidates[1].text, PersonaStore.messages(app, id).last().text)
        assertTrue(vm.sentHint.isNotEmpty())
    }

    @Test
    fun polishAnalyzeAndLibrary() {
        val vm = started()
        vm.replyStyle = "俏皮"
        vm.polish("周末一起去看电影吧")
        until("polish") { vm.polishVersions.isNotEmpty() }
        // Each polished version keeps the original sentence.
        assertTrue(vm.polishVersions.all { it.contains("周末一起去看电影吧") })
        vm.analyzeInput = "她：没事\n她：嗯"
        vm.runAnalyze()
        until("analyze") { !vm.analyzeLoading }
        val a = vm.analyzeResult!!
        assertTrue(a.signals.any { it.contains("没事") })
        // Intent probabilities are percentages that sum to 100.
        assertEquals(100, a.intents.sumOf { it.probability })
        vm.loadLibrary("职场")
        until("library") { !vm.libraryLoading }
        // Every item belongs to the requested scene, and the scene list includes it.
        assertTrue(vm.libraryItems.isNotEmpty() && vm.libraryItems.all { it.scene == "职场" })
        assertTrue("职场" in vm.libraryScenes)
    }

    @Test
    fun quizSubmitsTheLettersPicked() {
        val vm = started(null)
        // Each pair is a question index and the chosen option, 0 or 1.
        listOf(1, 1, 0, 1, 1, 1, 0, 0).forEachIndexed { i, c -> vm.answerMbti(i, c) }
        vm.submitMbti()
        until("mbti") { vm.mbtiResult != null || vm.mbtiError.isNotEmpty() }
        assertEquals("ISFJ", vm.mbtiResult?.type) // S/N tied 1-1: the first pick wins
        // The stub's advice leads with the type.
        assertTrue(vm.mbtiResult!!.advice.startsWith("ISFJ"))
    }

    @Test
    fun myProfileSavedPushedAndAnalyzed() {
        val vm = started()
        vm.analyzeMyProfile()
        // With an empty profile the call returns without starting a request, so loading is still
        // false right away.
        assertFalse(vm.meLoading) // not ready: nothing sent
        vm.saveMyProfile(vm.myProfile.copy(job = "工程师", city = "杭州", hobbies = listOf("跑步")))
        vm.analyzeMyProfile()
        until("advice") { !vm.meLoading }
        assertTrue(vm.myAdvice!!.positioning.contains("工程师"))
        // The fit advice names the active persona.
        assertTrue(vm.myAdvice!!.targetFit.contains("小美"))
        // The push reached the backend: the openers now know "my" profile.
        vm.openerHerJob = "设计师"
        vm.generateOpeners()
        until("openers") { !vm.openerLoading }
        // hasMe shows the opener request used the profile saved above, which the backend now
        // holds.
        assertTrue(vm.openerResult!!.hasMe)
    }

    @Test
    fun openersAndTheEmptyFormError() {
        val vm = started()
        vm.openerHerName = "小雨"
        vm.generateOpeners()
        // A name alone is refused at once, before any request, for lack of a bio or tags.
        assertTrue(vm.openerError.contains("简介或标签"))
        vm.openerHerTags = "猫、咖啡"
        vm.generateOpeners()
        until("openers") { !vm.openerLoading }
        val r = vm.openerResult!!
        assertEquals("小雨", r.herName)
        assertTrue(r.openers.first().text.contains("猫"))
        vm.autoPrefillOpener()
        // autoPrefillOpener does not overwrite a form that already has a name.
        assertEquals("小雨", vm.openerHerName) // a filled form is kept
    }

    @Test
    fun analyzeHerNextMoveAndEmptyHint() {
        val vm = started(Persona(name = "空白"))
        vm.analyzeHer(vm.activePersona!!.id)
        until("her") { !vm.herLoading }
        // A persona with no tags or messages is refused with an empty-profile error.
        assertTrue(vm.personaError.contains("还空着"))
        // Saving a new persona makes it the active one, which the next line relies on.
        vm.savePersona(Persona(name = "小美", tags = listOf("猫")))
        val id = vm.activePersona!!.id
        vm.addMessage("her", "你喜欢猫吗？")
        vm.analyzeHer(id)
        until("her") { !vm.herLoading }
        // The analysis is written back into the active persona's herProfile.
        assertTrue(vm.activePersona!!.herProfile.interests.contains("猫"))
        vm.loadNextMove(id)
        until("next") { !vm.nextLoading }
        // The next action quotes her latest line.
        assertTrue(vm.nextMove!!.nextAction.contains("你喜欢猫吗"))
    }

    @Test
    fun summaryAtTheTwentiethMessage() {
        val vm = started()
        val id = vm.activePersona!!.id
        // Nineteen lines go straight into the store, with even indices as hers: 0, 2, …, 18 gives
        // 10 for her and 9 for the user.
        repeat(19) { PersonaStore.append(app, id, if (it % 2 == 0) "her" else "me", "第${it + 1}句") }
        // Only the twentieth line, added through the view model, triggers the summary, and it
        // brings the user's count to 10.
        vm.addMessage("me", "第20句")
        until("summary") { vm.activePersona!!.summary.isNotEmpty() }
        assertTrue(vm.activePersona!!.summary.startsWith("和小美共 20 条（她 10 条，我 10 条）"))
    }

    @Test
    fun coachMetaSessionQuestionAndFeedback() {
        val vm = started()
        vm.askCoach("怎么开口？")
        // With no session open the question is refused at once with this hint.
        assertEquals("先新建一个会话，告诉我是谁", vm.coachError)
        vm.loadCoach()
        until("meta") { vm.coachTopics.isNotEmpty() }
        val asked = vm.createCoachSession("小美", "她是护士")
        // first{} throws if the stub's meta does not include this topic.
        vm.coachTopic = vm.coachTopics.first { it == "怎么开口" }
        vm.askCoach("第一句说什么")
        // Opening another session before the answer arrives checks that the answer is filed under
        // the session it was asked in.
        vm.createCoachSession("阿琳") // another session opened before the answer comes
        until("coach") { !vm.coachLoading }
        // The newly opened session shows nothing of the pending exchange.
        assertTrue(vm.coachMessages.isEmpty())
        vm.openCoachSession(asked.id)
        val answer = vm.coachMessages.last()
        assertTrue(answer.text.contains("「第一句说什么」（话题：怎么开口）") && answer.text.contains("她是护士"))
        assertEquals("stub", answer.source)
        // The asked session now counts the question and the answer.
        assertEquals(2, vm.coachSessions.first { it.id == asked.id }.msgCount)
        vm.sendFeedback("建议", "希望多些话题")
        until("feedback") { stub("/stub/settings").contains("希望多些话题") }
    }

    @Test
    fun quotaRefusalShownAsReplyError() {
        val vm = started()
        vm.replyInput = "在吗"
        var n = 0
        while (vm.replyError.isEmpty()) {
            vm.generateReply()
            until("reply") { !vm.replyLoading }
            // Guards against an endless loop if the refusal never comes.
            check(++n <= vm.config.freeDaily + 1)
        }
        // freeDaily calls succeed and the next one is refused, so n ends one past the limit.
        assertEquals(vm.config.freeDaily + 1, n)
        assertTrue(vm.replyError.startsWith("今日免费次数已用完"))
    }
}
