/*
 * UI-thread step of the countdown. It decrements the owner's seconds and relabels the button, and
 * at zero cancels the timer, dismisses the dialog and selects the next phrase.
 */
package com.zennolia.xsrmservice.practice;

class CountdownTick implements Runnable {
    final CountdownTask task;
    CountdownTick(CountdownTask countdownTask){
        this.task = countdownTask;
    }
    @Override
    public void run() {
        if(--task.owner.countdownSeconds == 0){
            PracticeScreen.cancelCountdown(task.owner);
            task.dialog.dismiss();
            task.owner.selectPhrase(task.owner.phraseIndex+1);
        }else{
            task.button.setText("下一练习("+task.owner.countdownSeconds+")");
        }
    }
}
